/*
 * Opens the settings of gateway EBGW-000303-ZXCVB and uses the change-password dialog twice. The
 * first try has a confirmation that differs and must raise the mismatch alert; the second has
 * matching values and must report success. The new password must then be in the in-memory gateway
 * item and in the EBEEDB row, and the gateway must come back connected with no password error.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/** Change the password on the gateway (setpwd.cgi), then reconnect with it; a mistyped confirmation is refused. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySettingChangePasswordTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void theNewPasswordIsSetOnTheGatewayAndUsedToReconnect() {
        BltcGatewaySettingActivity setting = GatewaySettingSteps.settings("EBGW-000303-ZXCVB");

        setting.findViewById(R.id.btn_change_password).performClick();
        GatewaySettingSteps.typeInDialog(R.id.gateway_setting_change_password_original, "tpass303");
        GatewaySettingSteps.typeInDialog(R.id.new_password, "newpass303");
        // The confirmation newpass304 differs from newpass303 only in its last digit, so the check
        // must fail before anything is sent.
        GatewaySettingSteps.typeInDialog(R.id.confirm_password, "newpass304");
        GatewaySettingSteps.clickInDialog(R.id.dialog_bltc_button_positive);
        assertEquals(setting.getString(R.string.gateway_setting_alert_new_confirm), GatewaySettingSteps.dialogMessage());
        GatewaySettingSteps.clickInDialog(R.id.dialog_bltc_button_positive);

        setting.findViewById(R.id.btn_change_password).performClick();
        GatewaySettingSteps.typeInDialog(R.id.gateway_setting_change_password_original, "tpass303");
        GatewaySettingSteps.typeInDialog(R.id.new_password, "newpass303");
        GatewaySettingSteps.typeInDialog(R.id.confirm_password, "newpass303");
        GatewaySettingSteps.clickInDialog(R.id.dialog_bltc_button_positive);
        // Success is reported only after the gateway answers, hence the wait of up to 10000 ms on
        // the dialog text.
        AppStart.waitUntil(10000, () -> setting.getString(R.string.gateway_setting_message_password_succeed).equals(GatewaySettingSteps.dialogMessage()));
        assertEquals("newpass303", GatewaySettingSteps.gateway().mPassword);
        assertEquals("newpass303", new DBItem().getGatewayJsonParse(new EBEEDB(setting).getGateway().get(0)).mPassword);
        AppStart.idle(1000);
        // After a 1000 ms idle, mSocket true with mPasswordError false shows that the reconnect
        // used the new password.
        AppStart.waitUntil(15000, () -> GatewaySettingSteps.gateway().mSocket && !GatewaySettingSteps.gateway().mPasswordError);
    }
}
