/*
 * Drives Home into a gateway's settings, opens the detail screen from the first settings row, and
 * taps the first detail row. That tap must raise the restore-preset alert, and the test confirms
 * it. It then waits for the first gateway's mWifi to read 2 and for the detail screen to finish.
 * Finally, passing the detail's result back must leave the settings screen finishing too.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/** Restore a gateway's preset from its device details (clean.cgi); both screens close. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySettingResetTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void restorePresetCleansTheGatewayAndClosesTheSettings() {
        BltcGatewaySettingActivity setting = GatewaySettingSteps.settings("EBGW-000303-ZXCVB");
        GatewaySettingSteps.clickItem(setting, R.id.gateway_setting_list, 0);
        Activity detail = AppStart.next(setting);
        // The detail screen gets a second to lay out its list before row 0 is tapped; clickItem
        // reads that row as a child view.
        AppStart.idle(1000);
        GatewaySettingSteps.clickItem(detail, R.id.gateway_setting_detail_list, 0);
        assertEquals(detail.getString(R.string.gateway_setting_restore_preset_alert), GatewaySettingSteps.dialogMessage());
        GatewaySettingSteps.clickInDialog(R.id.dialog_bltc_button_positive);
        AppStart.waitUntil(3000, () -> GatewaySettingSteps.gateway().mWifi == 2);
        AppStart.waitUntil(10000, detail::isFinishing);
        // The detail result is handed to the settings screen before the check, since the settings
        // screen is expected to finish in reaction to that result.
        AppStart.deliverResult(detail, setting);
        assertTrue(setting.isFinishing());
    }
}
