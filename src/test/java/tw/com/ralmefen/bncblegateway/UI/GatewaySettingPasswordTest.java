/*
 * Seeds gateway EBGW-000101-LBNVX with a password the gateway rejects, so mPasswordError is set
 * once Home starts. While that error stands, the Home row's power button only shows a toast. The
 * settings page's password dialog is then tried three times. An empty password is refused locally
 * with an alert. wrongpass is sent, answered with HTTP 401, and leaves the error set with no
 * socket. gwpass01 reconnects and is saved both in memory and in EBEEDB.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

/**
 * Re-enter the stored gateway password (it went stale, so the P2P connect is refused and
 * the row says so); an empty one is refused, a wrong one is refused by the gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewaySettingPasswordTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void theReEnteredPasswordIsStoredAndTheGatewayReconnects() {
        GatewayItem seeded = AppStart.seedGateway("EBGW-000101-LBNVX");
        seeded.mPassword = "stalepass";
        // The changed password is written to the database before Home starts, so startup loads the
        // rejected one.
        new EBEEDB(org.robolectric.RuntimeEnvironment.getApplication()).update(new DBItem().putGatewayItemToJSON(seeded));
        android.app.Activity home = AppStart.toHome(false);
        // Polls up to 15000 ms for the gateway item to exist and for its failed connect to set
        // mPasswordError.
        AppStart.waitUntil(15000, () -> GatewaySettingSteps.gateway() != null && GatewaySettingSteps.gateway().mPasswordError);
        HomeSteps.row(home, R.id.image_power).performClick();
        // While the password error stands, power only raises this toast.
        assertEquals(home.getString(R.string.gateway_setting_alert_gateway_password_error), ShadowToast.getTextOfLatestToast());
        BltcGatewaySettingActivity setting = (BltcGatewaySettingActivity) GatewaySettingSteps.clickRow(home, R.id.image_setting);

        setting.findViewById(R.id.gateway_setting_device_password).performClick();
        GatewaySettingSteps.typeInDialog(R.id.dialog_bltc_edit_text, "");
        GatewaySettingSteps.clickInDialog(R.id.dialog_bltc_button_positive);
        // The empty password is caught before any request, so the alert shows at once with no
        // wait.
        assertEquals(setting.getString(R.string.gateway_setting_alert_gateway_password_empty), GatewaySettingSteps.dialogMessage());
        GatewaySettingSteps.clickInDialog(R.id.dialog_bltc_button_positive);

        long mark = AppStart.logMark();
        setting.findViewById(R.id.gateway_setting_device_password).performClick();
        GatewaySettingSteps.typeInDialog(R.id.dialog_bltc_edit_text, "wrongpass");
        GatewaySettingSteps.clickInDialog(R.id.dialog_bltc_button_positive);
        // Unlike the empty one, the wrong password reaches the gateway, and the log must show its
        // 401 answer within 10000 ms.
        AppStart.waitLog(mark, "http -> 401", 10000);
        // The idle lets the 401 be handled before the flags are read.
        AppStart.idle(1000);
        assertTrue(GatewaySettingSteps.gateway().mPasswordError && !GatewaySettingSteps.gateway().mSocket);

        setting.findViewById(R.id.gateway_setting_device_password).performClick();
        GatewaySettingSteps.typeInDialog(R.id.dialog_bltc_edit_text, "gwpass01");
        GatewaySettingSteps.clickInDialog(R.id.dialog_bltc_button_positive);
        // The right password must both clear mPasswordError and open the socket, polled for up to
        // 15000 ms.
        AppStart.waitUntil(15000, () -> GatewaySettingSteps.gateway().mSocket && !GatewaySettingSteps.gateway().mPasswordError);
        assertEquals("gwpass01", GatewaySettingSteps.gateway().mPassword);
        assertEquals("gwpass01", new DBItem().getGatewayJsonParse(new EBEEDB(setting).getGateway().get(0)).mPassword);
    }
}
