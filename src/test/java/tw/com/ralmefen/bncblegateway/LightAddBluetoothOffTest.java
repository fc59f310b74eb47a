/*
 * Opens the add-light page with the shadow adapter left as the runner starts it. The test expects
 * the enable-Bluetooth prompt, declines it with the negative button and checks that pairing still
 * runs through the gateway. The lights are set up the same way as in LightAddTest, except that the
 * adapter is never enabled.
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.ralmefen.bncblegateway.AppStart.logMark;
import static tw.com.ralmefen.bncblegateway.AppStart.waitLog;
import static tw.com.ralmefen.bncblegateway.LightSteps.*;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.Bluetooth.TelinkLightService;

@RunWith(RobolectricTestRunner.class)
public class LightAddBluetoothOffTest {
    @Rule public StandIn standIn = new StandIn();

    /** Adding lights with Bluetooth off: the prompt to turn it on; declining still lists the gateway's new lights. */
    @Test
    public void bluetoothOffPromptsAndDecliningStillListsNewLights() {
        MainActivity main = toLights();
        Robolectric.setupService(TelinkLightService.class);
        main.findViewById(R.id.image_add_new_light).performClick();
        Activity add = AppStart.next(main);
        Dialog prompt = dialogWith(R.id.dialog_bltc_button_negative);
        assertEquals(add.getString(R.string.bt_enable_bluetooth_message),
                ((TextView) prompt.findViewById(R.id.dialog_bltc_message)).getText().toString());
        // The mark comes after the prompt is checked and before it is declined, so the pairStart
        // wait matches only a command sent after the refusal.
        long mark = logMark();
        prompt.findViewById(R.id.dialog_bltc_button_negative).performClick();
        waitLog(mark, "'c':'pairStart'", 3000);
        AppStart.waitUntil(5000, () -> AppStart.screenText(add).contains("New colour bulb"));
        // Both found devices must be listed on the same page: the colour bulb is waited for, and
        // the remote is then checked in that same screen text.
        assertTrue(AppStart.screenText(add).contains("New remote"));
    }
}
