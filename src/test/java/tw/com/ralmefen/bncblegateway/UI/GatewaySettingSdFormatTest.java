/*
 * Opens the detail screen from a gateway's first settings row and taps the second detail row. It
 * expects the format alert in the dialog and confirms it. The only check after the confirm is the
 * wait itself: within eight seconds the shown dialog message must equal the format-succeeded
 * string.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/** Format a camera lamp's SD card from its device details. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySettingSdFormatTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void formatSdCardReportsSuccess() {
        BltcGatewaySettingActivity setting = GatewaySettingSteps.settings("EBGW-000202-QWERT");
        GatewaySettingSteps.clickItem(setting, R.id.gateway_setting_list, 0);
        Activity detail = AppStart.next(setting);
        AppStart.idle(1000);
        GatewaySettingSteps.clickItem(detail, R.id.gateway_setting_detail_list, 1);
        assertEquals(detail.getString(R.string.gateway_setting_format_alert), GatewaySettingSteps.dialogMessage());
        GatewaySettingSteps.clickInDialog(R.id.dialog_bltc_button_positive);
        String succeed = detail.getString(R.string.gateway_setting_format_message_succeed);
        // The expected text is read once, outside the lambda. dialogMessage returns null while no
        // dialog is showing, so equals simply stays false until the success dialog appears.
        AppStart.waitUntil(8000, () -> succeed.equals(GatewaySettingSteps.dialogMessage()));
    }
}
