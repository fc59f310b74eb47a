/*
 * Follows the BLE menu's update row to a list of firmware options. It selects the option whose
 * otaCode is 5 and checks the colour bulb's listed version. It then starts the mesh update and
 * waits for the result text, which must show the new version and the success and failure counts.
 * The mark is taken just before the start button, so the otaStart wait sees only the command that
 * button triggers.
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.ralmefen.bncblegateway.AppStart.logMark;
import static tw.com.ralmefen.bncblegateway.AppStart.waitLog;
import static tw.com.ralmefen.bncblegateway.LightSteps.*;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.UI.BltcBleSystemSettingActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcLightMeshOTAActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcLightUpdateActivity;

@RunWith(RobolectricTestRunner.class)
public class LightMeshOtaTest {
    @Rule public StandIn standIn = new StandIn();

    /** From the BLE menu's update row, the gateway updates the colour bulbs' firmware over the mesh. */
    @Test
    public void meshOtaUpdatesTheLightsOfACode() {
        MainActivity main = toLights();
        main.findViewById(R.id.image_menu).performClick();
        Activity menu = AppStart.next(main);
        assertEquals(BltcBleSystemSettingActivity.class, menu.getClass());
        clickRow(menu, R.id.list_system_setting, menu.getString(R.string.gateway_setting_ota));
        Activity update = AppStart.next(menu);
        assertEquals(BltcLightUpdateActivity.class, update.getClass());
        ListView options = update.findViewById(R.id.list_update_option);
        // The options may arrive after the page opens, so the test waits for a non-null adapter
        // with at least one row before laying the list out.
        AppStart.waitUntil(5000, () -> options.getAdapter() != null && options.getCount() > 0);
        options.layout(0, 0, 1080, 1920);
        // Counts up from row 0 to the first item whose otaCode is 5; the loop relies on such an
        // item being in the list.
        int code5 = 0;
        while (((tw.com.ralmefen.bncblegateway.model.OTAInfo) options.getAdapter().getItem(code5)).otaCode != 5) code5++;
        // getChildAt returns a view here only because of the earlier layout. The child index
        // equals the item position because the list was just laid out from its first row.
        options.performItemClick(options.getChildAt(code5), code5, 0);
        AppStart.idle(300);
        assertTrue(AppStart.screenText(update).contains("Colour bulb | 3.1.0"));
        long mark = logMark();
        // The update is started with the left button of the two-button bar; the page it starts is
        // the mesh OTA page checked next.
        update.findViewById(R.id.two_button_bar_setting).findViewById(R.id.button_raduis_left).performClick();
        Activity ota = AppStart.next(update);
        assertEquals(BltcLightMeshOTAActivity.class, ota.getClass());
        waitLog(mark, "'c':'otaStart'", 3000);
        // Any non-empty result text ends the wait; the version and counts are then checked in the
        // page's full screen text.
        AppStart.waitUntil(40000, () -> ((TextView) ota.findViewById(R.id.light_ota_result)).getText().length() > 0);
        assertTrue(AppStart.screenText(ota).contains("Colour bulb | 3.2.0"));
        assertTrue(AppStart.screenText(ota).contains("Succeeded: 1, failed: 0"));
    }
}
