/*
 * Adds a light from the light grid while Bluetooth is on and a light service is running. The add
 * screen is expected to find a light with old firmware and offer to update it. Accepting that
 * offer opens the update list, which must show version V0.A. Pressing update must end with one
 * success, no failure and version V0.K on screen.
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.ralmefen.bncblegateway.LightSteps.*;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.Bluetooth.TelinkLightService;
import tw.com.ralmefen.bncblegateway.UI.BltcLightUpdateListActivity;

@RunWith(RobolectricTestRunner.class)
public class LightUpdateOldTest {
    @Rule public StandIn standIn = new StandIn();

    /** A light with old firmware found while adding is updated over BLE from the update list. */
    @Test
    public void oldLightFoundWhileAddingIsUpdated() {
        MainActivity main = toLights();
        // Creates and starts TelinkLightService under Robolectric, and the shadow adapter is then
        // reported as enabled. Together they let the add screen's Bluetooth work run in the test.
        Robolectric.setupService(TelinkLightService.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        main.findViewById(R.id.image_add_new_light).performClick();
        Activity add = AppStart.next(main);
        // dialogWith throws AssertionError when no matching dialog is showing. That is turned into
        // false, so the wait keeps polling until the old-light dialog, the one with a negative
        // button, appears or 20 s pass.
        AppStart.waitUntil(20000, () -> {
            try {
                return dialogWith(R.id.dialog_bltc_button_negative) != null;
            } catch (AssertionError e) {
                return false;
            }
        });
        Dialog old = dialogWith(R.id.dialog_bltc_button_negative);
        assertEquals(add.getString(R.string.new_light_message_exist_old_light), ((TextView) old.findViewById(R.id.dialog_bltc_message)).getText().toString());
        old.findViewById(R.id.dialog_bltc_button_positive).performClick();
        // A long idle before the next activity is taken, so the update list has been started by
        // then.
        AppStart.idle(8500);
        Activity update = AppStart.next(add);
        assertEquals(BltcLightUpdateListActivity.class, update.getClass());
        assertTrue(AppStart.screenText(update).contains("V0.A"));
        update.findViewById(R.id.button_update).performClick();
        // Polls the status text until it mentions success, then checks the exact counts and the
        // new version.
        AppStart.waitUntil(30000, () -> ((TextView) update.findViewById(R.id.light_update_txv)).getText().toString().contains("Succeeded"));
        assertTrue(AppStart.screenText(update).contains("Succeeded: 1, failed: 0"));
        assertTrue(AppStart.screenText(update).contains("V0.K"));
    }
}
