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
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

/** Job 17: re-enter the stored gateway password (it went stale); an empty one is refused. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySettingPasswordTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void theReEnteredPasswordIsStoredAndTheGatewayReconnects() {
        GatewayItem seeded = AppStart.seedGateway("EBGW-000101-LBNVX");
        seeded.mPassword = "stalepass";
        new EBEEDB(org.robolectric.RuntimeEnvironment.getApplication()).update(new DBItem().putGatewayItemToJSON(seeded));
        android.app.Activity home = AppStart.toHome(false);
        AppStart.waitUntil(15000, () -> GatewaySettingSteps.gateway() != null && GatewaySettingSteps.gateway().mSocket);
        BltcGatewaySettingActivity setting = (BltcGatewaySettingActivity) GatewaySettingSteps.clickRow(home, R.id.image_setting);

        setting.findViewById(R.id.gateway_setting_device_password).performClick();
        GatewaySettingSteps.typeInDialog(R.id.dialog_bltc_edit_text, "");
        GatewaySettingSteps.clickInDialog(R.id.dialog_bltc_button_positive);
        assertEquals(setting.getString(R.string.gateway_setting_alert_gateway_password_empty), GatewaySettingSteps.dialogMessage());
        GatewaySettingSteps.clickInDialog(R.id.dialog_bltc_button_positive);

        setting.findViewById(R.id.gateway_setting_device_password).performClick();
        GatewaySettingSteps.typeInDialog(R.id.dialog_bltc_edit_text, "gwpass01");
        GatewaySettingSteps.clickInDialog(R.id.dialog_bltc_button_positive);
        AppStart.waitUntil(3000, () -> !GatewaySettingSteps.gateway().mSocket);
        AppStart.waitUntil(15000, () -> GatewaySettingSteps.gateway().mSocket && !GatewaySettingSteps.gateway().mPasswordError);
        assertEquals("gwpass01", GatewaySettingSteps.gateway().mPassword);
        assertEquals("gwpass01", new DBItem().getGatewayJsonParse(new EBEEDB(setting).getGateway().get(0)).mPassword);
    }
}
