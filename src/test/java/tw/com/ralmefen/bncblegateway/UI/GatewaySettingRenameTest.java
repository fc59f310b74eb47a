/*
 * Opens the settings of gateway EBGW-000101-LBNVX and edits its name through the device-name
 * dialog. An empty name must raise the alert and leave GW_10101 shown. Hall gateway must then
 * appear in the view, in the in-memory item and in the EBEEDB row.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/** Rename a gateway in its settings; an empty name is refused. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySettingRenameTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void renameStoresTheNameAndRefusesAnEmptyOne() {
        Activity setting = GatewaySettingSteps.settings("EBGW-000101-LBNVX");
        TextView name = setting.findViewById(R.id.device_name);

        name.performClick();
        GatewaySettingSteps.typeInDialog(R.id.dialog_bltc_edit_text, "");
        GatewaySettingSteps.clickInDialog(R.id.dialog_bltc_button_positive);
        assertEquals(setting.getString(R.string.gateway_setting_alert_gateway_name_empty), GatewaySettingSteps.dialogMessage());
        // The refused edit must leave the shown name unchanged.
        assertEquals("GW_10101", name.getText().toString());

        name.performClick();
        GatewaySettingSteps.typeInDialog(R.id.dialog_bltc_edit_text, "Hall gateway");
        GatewaySettingSteps.clickInDialog(R.id.dialog_bltc_button_positive);
        // The new name is checked with no wait, so the rename takes effect within the click.
        assertEquals("Hall gateway", name.getText().toString());
        assertEquals("Hall gateway", GatewaySettingSteps.gateway().mName);
        // The database copy is checked too, so the new name is persisted and not only held in
        // memory.
        assertEquals("Hall gateway", new DBItem().getGatewayJsonParse(new EBEEDB(setting).getGateway().get(0)).mName);
    }
}
