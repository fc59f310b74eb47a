/*
 * Walks from Home through the chooser to the add page, where the device list must hold exactly one
 * LAN entry after a 3000 ms idle. Picking that entry fills the UID field. A wrong password must
 * raise the password-error dialog and leave BltcHomeActivity.mGatewayItems empty. A second Confirm
 * with the right password must return the DID in the result intent, place the item in mGatewayMap,
 * write it to the EBEEDB table and move on to Home.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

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

/** Add a LAN gateway found by the UPnP search, once with a wrong password. */
@RunWith(RobolectricTestRunner.class)
public class GatewayAddLanTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneStoresTheGateway() {
        Activity home = AppStart.toHome(false);
        home.findViewById(R.id.image_add_new_gateway).performClick();
        Activity chooser = AppStart.next(home);
        chooser.findViewById(R.id.layout_add_device).performClick();
        Activity add = AppStart.next(chooser);
        // The list fills after the page opens, so time passes before the rows are counted; the
        // screen text is the failure message if the count is wrong.
        AppStart.idle(3000);
        ListView list = add.findViewById(R.id.list_device);
        assertEquals(AppStart.screenText(add), 1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("GW_10101", ((EditText) add.findViewById(R.id.uid_edit)).getText().toString());

        ((EditText) add.findViewById(R.id.pwd_edit)).setText("wrongpass");
        add.findViewById(R.id.image_confirm).performClick();
        String refused = add.getString(R.string.gateway_add_alert_password_error);
        // The refusal comes after the gateway answers, so the test polls up to 8000 ms for the
        // dialog text. It then dismisses the dialog before pressing Confirm again.
        AppStart.waitUntil(8000, () -> refused.equals(GatewaySettingSteps.dialogMessage()));
        assertEquals(0, BltcHomeActivity.mGatewayItems.size());
        GatewaySettingSteps.clickInDialog(R.id.dialog_bltc_button_positive);

        ((EditText) add.findViewById(R.id.pwd_edit)).setText("gwpass01");
        add.findViewById(R.id.image_confirm).performClick();
        AppStart.idle(4500);
        assertEquals("EBGW-000101-LBNVX", shadowOf(add).getResultIntent().getStringExtra("DID"));
        GatewayItem added = BltcHomeActivity.mGatewayMap.get("EBGW-000101-LBNVX");
        assertEquals("gwpass01", added.mPassword);
        assertEquals("68ec62a10101", added.mMac);
        // Row 0 is read back through the JSON parser, so this checks the stored copy and not only
        // the in-memory map.
        GatewayItem stored = new DBItem().getGatewayJsonParse(new EBEEDB(add).getGateway().get(0));
        assertEquals("GW_10101", stored.mName);
        assertEquals("EBGW-000101-LBNVX", stored.mDID);
        assertEquals(BltcHomeActivity.class, AppStart.next(add).getClass());
    }
}
