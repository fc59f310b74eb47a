/*
 * Opens the second settings row to reach the Wi-Fi screen and picks HomeNet. A matching
 * four-character password must first bring up the password-count alert. After that alert is
 * dismissed, the same password dialog takes an eight-character password, and the change message
 * follows. The first gateway's mWifi must then read 0 and the Wi-Fi screen finishes. Back on Home,
 * the test waits up to 30 seconds for mWifi 1 and an open socket.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/** Move the gateway to another Wi-Fi (network.cgi setInfo) and reboot it, after which Home shows it online again; a short password is refused. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySettingWifiTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void theChosenNetworkIsSetAndTheGatewayReboots() {
        BltcGatewaySettingActivity setting = GatewaySettingSteps.settings("EBGW-000303-ZXCVB");
        GatewaySettingSteps.clickItem(setting, R.id.gateway_setting_list, 1);
        Activity wifi = AppStart.next(setting);
        Dialog password = GatewaySettingSteps.pickHomeNet(wifi);
        // Both entries match, yet the count alert must appear, so agreement between password and
        // confirmation alone does not pass.
        GatewaySettingSteps.confirmWifiPassword(password, "home", "home");
        assertEquals(wifi.getString(R.string.gateway_setting_alert_password_count), GatewaySettingSteps.dialogMessage());
        GatewaySettingSteps.clickInDialog(R.id.dialog_bltc_button_positive);

        // The dialog object from pickHomeNet is reused, so it must still be open after the alert
        // closes. confirmWifiPassword fills its first two EditText fields in layout order.
        GatewaySettingSteps.confirmWifiPassword(password, "homepass", "homepass");
        String change = wifi.getString(R.string.gateway_setting_wifi_message_wifi_change);
        AppStart.waitUntil(5000, () -> change.equals(GatewaySettingSteps.dialogMessage()));
        GatewaySettingSteps.clickInDialog(R.id.dialog_bltc_button_positive);
        // The mWifi value is checked right after the change message is confirmed, before the Wi-Fi
        // screen finishes.
        assertEquals(0, GatewaySettingSteps.gateway().mWifi);
        AppStart.waitUntil(3000, wifi::isFinishing);

        // the gateway restarts on that network: back on Home it shows online again
        AppStart.backTo(setting).findViewById(R.id.image_back).performClick();
        // Home is reached through its static instance, because settings() returns only the
        // settings screen and the test holds no reference to Home.
        AppStart.backTo(BltcHomeActivity.get_BltcHomeActivityInstance());
        AppStart.waitUntil(30000, () -> GatewaySettingSteps.gateway().mWifi == 1 && GatewaySettingSteps.gateway().mSocket);
    }
}
