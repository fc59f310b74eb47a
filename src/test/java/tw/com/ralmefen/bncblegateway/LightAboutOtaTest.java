/*
 * Walks one light from the grid through its edit menu to the about page and then to the firmware
 * update page. It checks each page's class before the next step. It then waits on version text and
 * on log lines. The TelinkLightService is set up and the shadow Bluetooth adapter enabled before
 * any page opens, so the BLE pages start with both in place. The log mark is taken after the about
 * page has shown its version, so the two waitLog checks at the end match only lines written during
 * the update.
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.ralmefen.bncblegateway.AppStart.logMark;
import static tw.com.ralmefen.bncblegateway.AppStart.waitLog;
import static tw.com.ralmefen.bncblegateway.LightSteps.*;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.Bluetooth.TelinkLightService;
import tw.com.ralmefen.bncblegateway.UI.BltcLightAboutActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcLightOTAActivity;

@RunWith(RobolectricTestRunner.class)
public class LightAboutOtaTest {
    @Rule public StandIn standIn = new StandIn();

    /** A light's about page reads it over BLE; its firmware is updated over BLE. */
    @Test
    public void aboutShowsTheLightAndUpdatesItsFirmware() {
        MainActivity main = toLights();
        Robolectric.setupService(TelinkLightService.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity edit = openEdit(main, 1);
        clickRow(edit, R.id.list_light_edit, edit.getString(R.string.light_edit_about_device));
        Activity about = AppStart.next(edit);
        assertEquals(BltcLightAboutActivity.class, about.getClass());
        // The update button is pressed only after the about page shows the expected version text,
        // so the version read over BLE has to arrive before the update starts.
        AppStart.waitUntil(15000, () -> AppStart.screenText(about).contains("V0.A"));
        about.findViewById(R.id.button_update).performClick();
        Activity ota = AppStart.next(about);
        assertEquals(BltcLightOTAActivity.class, ota.getClass());
        long mark = logMark();
        AppStart.waitUntil(30000, () -> ((TextView) ota.findViewById(R.id.light_update_txv)).getText().toString().contains("V0.K"));
        waitLog(mark, "light a4c138000001 (Colour bulb) rebooted", 3000);
        waitLog(mark, "{'c':'otaRenewInfo', 'dest':1}", 3000);
    }
}
