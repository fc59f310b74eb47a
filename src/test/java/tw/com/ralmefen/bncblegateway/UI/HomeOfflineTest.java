/*
 * Stores a gateway record whose device id no reachable device answers to, then starts Home and
 * waits for the gateway to be marked offline. Tapping its power button must only show a
 * check-device toast. Removing it through the fling and the confirm dialog must take it off the
 * live list and into mGatewayDeleteItems. Its database row must stay, with mIsDelete set, and no
 * unreg.cgi request may be sent.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

/**
 * A gateway that is offline (the stand-in knows no such device): the row
 * says so when tapped, and removing it only marks it deleted, keeping its row for later.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeOfflineTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void offlineGatewayRefusesTapsAndIsOnlyMarkedDeleted() {
        // Every field of the stored record is filled in before putGatewayItemToJSON turns it into
        // a row. The row is inserted before Home starts, so Home finds it when it loads its
        // gateways.
        GatewayItem stored = new GatewayItem();
        stored.mDID = "EBGW-000999-GONE1";
        stored.mName = "GW_10999";
        stored.mFriendlyName = "Gateway_10999";
        stored.mPassword = "gwpass99";
        stored.mType = "0";
        stored.mMac = "68ec62a10999";
        stored.mHWVER = "1";
        stored.mVersion = "2.1.20240315";
        stored.mBLEGWVER = "1.4.2";
        stored.mBLEFWVER = "3.2.0";
        stored.mBLEUID = "484f4d4531323334";
        stored.mHostAddress = "127.0.0.1";
        new EBEEDB(RuntimeEnvironment.getApplication()).insert(new DBItem().putGatewayItemToJSON(stored));
        Activity home = AppStart.toHome(false);
        GatewayItem gateway = AppStart.gateway(stored.mDID);
        // An mWifi value of 2 is the state this test treats as offline, and the wait gives the
        // connect attempt up to 10 s to fail.
        AppStart.waitUntil(10000, () -> gateway.mWifi == 2);

        HomeSteps.row(home, R.id.image_power).performClick();
        // The power tap is answered with a toast instead of a command.
        assertEquals(home.getString(R.string.ebee_alert_check_device), ShadowToast.getTextOfLatestToast());

        // The mark lets the last assertion look only at log lines written during the removal.
        long mark = AppStart.logMark();
        HomeRemoveTest.flingLeft(home);
        HomeSteps.row(home, R.id.layout_item_remove).performClick();
        AppStart.idle(100);
        // Offline removal uses its own message, with the gateway's name filled in.
        assertEquals(home.getString(R.string.ebee_alert_disconnect_delete, "GW_10999"), HomeSteps.dialogMessage());
        HomeSteps.clickInDialog(R.id.dialog_bltc_button_positive);
        AppStart.idle(1000);
        assertEquals(0, BltcHomeActivity.mGatewayItems.size());
        assertTrue(BltcHomeActivity.mGatewayDeleteItems.contains(gateway));
        ArrayList<DBItem> rows = new EBEEDB(home).getGateway();
        assertEquals(1, rows.size());
        // The single remaining row is parsed back and must carry the deleted flag, showing it was
        // kept rather than removed.
        assertTrue(new DBItem().getGatewayJsonParse(rows.get(0)).mIsDelete);
        // No unregister request may go out for this gateway.
        assertFalse(AppStart.logSince(mark).contains("unreg.cgi"));
    }
}
