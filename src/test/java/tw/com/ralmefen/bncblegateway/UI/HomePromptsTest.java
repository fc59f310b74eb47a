package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

/**
 * A screen of the gateway (here its light grid) prompts when the gateway goes into pair
 * mode (confirm leaves it) and when the lights are switched during a mesh OTA (confirm opens the progress).
 */
@RunWith(RobolectricTestRunner.class)
public class HomePromptsTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void pairModeAndOtaModePromptsOnTheLightGrid() {
        Activity home = HomeSteps.homeWith(HomeSteps.LAN);
        GatewayItem gateway = AppStart.gateway(HomeSteps.LAN);
        HomeSteps.row(home, R.id.image_gateway_view).performClick();
        MainActivity main = (MainActivity) AppStart.next(home);
        // The user sees the grid's lights (the screen's list request answered) before pair mode comes.
        GridView grid = main.findViewById(R.id.node_gridview);
        AppStart.waitUntil(5000, () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 2);
        AppStart.idle(1000);

        long mark = AppStart.logMark();
        gateway.socketConnect.enterPairMode(0);
        AppStart.waitUntil(3000, () -> HomeSteps.dialog() != null);
        assertEquals(main.getString(R.string.ebee_alert_in_pair_mode, "GW_10101"), HomeSteps.dialogMessage());
        HomeSteps.clickInDialog(R.id.dialog_bltc_button_positive);
        AppStart.waitLog(mark, "{'c':'pairStop'}", 3000);
        AppStart.waitUntil(3000, () -> !gateway.mIsPairMode);

        gateway.socketConnect.sendOTAStart(5);
        grid.layout(0, 0, 1080, 4000);
        grid.getChildAt(0).performClick();
        AppStart.waitUntil(3000, () -> HomeSteps.dialog() != null);
        assertEquals(main.getString(R.string.ebee_alert_ota, "GW_10101"), HomeSteps.dialogMessage());
        HomeSteps.clickInDialog(R.id.dialog_bltc_button_positive);
        assertTrue(AppStart.next(main) instanceof BltcLightMeshOTAActivity);
    }
}
