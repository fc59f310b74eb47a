package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/** From Home's row to the light grid, then its group button: the gateway's group list. */
@RunWith(RobolectricTestRunner.class)
public class HomeGroupListTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void lightGridOpensTheGroupList() {
        Activity home = HomeSteps.homeWith(HomeSteps.LAN);
        HomeSteps.row(home, R.id.image_gateway_view).performClick();
        MainActivity main = (MainActivity) AppStart.next(home);
        long mark = AppStart.logMark();
        main.findViewById(R.id.image_group).performClick();
        Activity groups = AppStart.next(main);
        assertEquals(BltcGroupListActivity.class, groups.getClass());
        AppStart.waitLog(mark, "{'c':'gList'", 3000);
        AppStart.idle(500);
        // the hint to add a group shows only while the gateway has none
        assertEquals(AppStart.gateway(HomeSteps.LAN).socketConnect.GROUPS.isEmpty(),
                groups.findViewById(R.id.layout_add_group_hint).isShown());
    }
}
