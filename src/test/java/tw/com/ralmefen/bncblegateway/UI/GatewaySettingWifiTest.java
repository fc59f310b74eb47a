package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/** Job 24: move the gateway to another Wi-Fi (network.cgi setInfo) and reboot it; a short password is refused. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySettingWifiTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void theChosenNetworkIsSetAndTheGatewayReboots() {
        BltcGatewaySettingActivity setting = GatewaySettingSteps.settings("EBGW-000303-ZXCVB");
        GatewaySettingSteps.clickItem(setting, R.id.gateway_setting_list, 1);
        Activity wifi = AppStart.next(setting);
        AppStart.waitUntil(5000, () -> AppStart.screenText(wifi).contains("HomeNet"));
        GatewaySettingSteps.clickItem(wifi, R.id.list_wifi, 0);
        Dialog password = GatewaySettingSteps.dialog();
        List<EditText> fields = GatewaySettingSteps.dialogFields(password);
        fields.get(0).setText("home");
        fields.get(1).setText("home");
        GatewaySettingSteps.clickInDialog(password, wifi.getString(R.string.button_confirm));
        assertEquals(wifi.getString(R.string.gateway_setting_alert_password_count), GatewaySettingSteps.dialogMessage());
        GatewaySettingSteps.clickInDialog(R.id.dialog_bltc_button_positive);

        fields.get(0).setText("homepass");
        fields.get(1).setText("homepass");
        GatewaySettingSteps.clickInDialog(password, wifi.getString(R.string.button_confirm));
        String change = wifi.getString(R.string.gateway_setting_wifi_message_wifi_change);
        AppStart.waitUntil(5000, () -> change.equals(GatewaySettingSteps.dialogMessage()));
        GatewaySettingSteps.clickInDialog(R.id.dialog_bltc_button_positive);
        assertEquals(0, GatewaySettingSteps.gateway().mWifi);
        AppStart.waitUntil(3000, wifi::isFinishing);
    }
}
