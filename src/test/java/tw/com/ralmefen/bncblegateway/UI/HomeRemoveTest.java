/*
 * Seeds two gateways, swipes the first Home row leftwards to reveal its remove button, and
 * confirms the removal. The unreg.cgi request must appear, and both the database and the live list
 * must drop to one entry with nothing queued for later deletion. The remaining gateway must still
 * be online and send nodeSetPOW when its power button is tapped. flingLeft is shared with
 * HomeOfflineTest.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/**
 * A right-to-left fling on a row shows its remove button; confirmed, an online gateway is
 * unregistered and forgotten, and the gateway that remains stays online and obeys its power button.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeRemoveTest {
    @Rule
    public StandIn standIn = new StandIn();

    /** A fast right-to-left swipe across the first row, as a finger makes it. */
    static void flingLeft(Activity home) {
        int[] at = new int[2];
        // Called only to lay out the list and let it settle so a row sits where the gesture lands;
        // the returned view is not used.
        HomeSteps.row(home, R.id.gateway_name);
        home.findViewById(R.id.gateway_listview).getLocationOnScreen(at);
        // Twenty pixels below the top of the list puts the touch inside the first row.
        int y = at[1] + 20;
        long t = SystemClock.uptimeMillis();
        // The finger moves from x 300 to x 100, 200 px leftwards, in 40 ms.
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, y, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, y, 0));
        // Lets queued work on the main looper run before the caller checks the row.
        AppStart.idle(300);
    }

    @Test
    public void removeAnOnlineGatewayUnregistersIt() {
        // Two gateways are seeded so the test can show the second one is left untouched. The
        // dialog check below confirms that the LAN gateway is the first row.
        Activity home = HomeSteps.homeWith(HomeSteps.LAN, "EBGW-000202-QWERT");
        flingLeft(home);
        assertTrue(HomeSteps.row(home, R.id.layout_item_remove).isShown());
        long mark = AppStart.logMark();
        HomeSteps.row(home, R.id.layout_item_remove).performClick();
        AppStart.idle(100);
        assertEquals(home.getString(R.string.ebee_alert_delete, "GW_10101"), HomeSteps.dialogMessage());
        HomeSteps.clickInDialog(R.id.dialog_bltc_button_positive);
        AppStart.waitLog(mark, "/sp-cgi-bin/unreg.cgi", 3000);
        // Waiting for one stored row shows that the removed gateway's row is deleted outright, not
        // just flagged.
        AppStart.waitUntil(3000, () -> new EBEEDB(home).getGateway().size() == 1);
        assertEquals(1, BltcHomeActivity.mGatewayItems.size());
        assertTrue(BltcHomeActivity.mGatewayDeleteItems.isEmpty());
        // An mWifi value of 1 is the online state, the same one HomeSteps.homeWith waits for.
        assertEquals(1, AppStart.gateway("EBGW-000202-QWERT").mWifi);
        mark = AppStart.logMark();
        HomeSteps.row(home, R.id.image_power).performClick();
        AppStart.waitLog(mark, "nodeSetPOW", 3000);
    }
}
