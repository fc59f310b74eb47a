/*
 * Walks from a gateway's settings to its detail screen, where the second row opens the version
 * screen. Once that screen shows the loopback address, the test checks its text for three version
 * strings. It then taps the OTA row and waits for the update offer formatted with the offered
 * version. Accepting the offer must end with Home as the next screen.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/** The gateway's versions and address, and its firmware update (ota.cgi) back to Home. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySettingVersionTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void versionsShowAndTheOfferedFirmwareIsInstalled() {
        BltcGatewaySettingActivity setting = GatewaySettingSteps.settings("EBGW-000101-LBNVX");
        GatewaySettingSteps.clickItem(setting, R.id.gateway_setting_list, 0);
        Activity detail = AppStart.next(setting);
        AppStart.idle(1000);
        GatewaySettingSteps.clickItem(detail, R.id.gateway_setting_detail_list, 1);
        Activity version = AppStart.next(detail);
        // Waiting on the address first means the gateway info has arrived, so the following text
        // read is complete.
        AppStart.waitUntil(5000, () -> AppStart.screenText(version).contains("127.0.0.1"));
        String text = AppStart.screenText(version);
        assertTrue(text, text.contains("2.1.20240315") && text.contains("1.4.2") && text.contains("3.2.0"));

        version.findViewById(R.id.layout_ota).performClick();
        // The offer is built from the same format resource the screen uses, so only the inserted
        // version string decides the match.
        String offer = String.format(version.getString(R.string.gateway_setting_ota_dialog_update), "2.2.20240601");
        AppStart.waitUntil(5000, () -> offer.equals(GatewaySettingSteps.dialogMessage()));
        GatewaySettingSteps.clickInDialog(R.id.dialog_bltc_button_positive);
        // A fixed nine-second idle, longer than the five-second waits, lets the update flow run
        // before the next screen is read.
        AppStart.idle(9000);
        assertTrue(AppStart.next(version) instanceof BltcHomeActivity);
    }
}
