/*
 * With the LAN gateway connected, puts it into pair mode and checks that the row's power button
 * offers to leave it. Confirming must send pairStop and clear mIsPairMode. The test then starts a
 * mesh OTA and checks that the same button offers the progress screen, with confirm opening
 * BltcLightMeshOTAActivity. Pair mode is left before the OTA starts, so each prompt is tested on
 * its own.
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
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

/**
 * While the gateway is in pair mode the row's power button offers to leave it; while a
 * mesh OTA runs it offers the progress screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HomePairModeTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void powerInPairModeLeavesItAndInOtaModeOpensTheProgress() {
        Activity home = HomeSteps.homeWith(HomeSteps.LAN);
        GatewayItem gateway = AppStart.gateway(HomeSteps.LAN);
        // Pair mode is entered through the gateway's own connection, not the UI, and the test
        // waits for the flag before tapping.
        gateway.socketConnect.enterPairMode(0);
        AppStart.waitUntil(5000, () -> gateway.mIsPairMode);
        long mark = AppStart.logMark();
        HomeSteps.row(home, R.id.image_power).performClick();
        AppStart.idle(100);
        // The message is compared with literal text, so the check depends on the English wording
        // and on the name GW_10101.
        assertEquals("GW_10101: In Pair Mode", HomeSteps.dialogMessage());
        HomeSteps.clickInDialog(R.id.dialog_bltc_button_positive);
        AppStart.waitLog(mark, "{'c':'pairStop'}", 3000);
        AppStart.waitUntil(5000, () -> !gateway.mIsPairMode);

        // The OTA starts only after pair mode has cleared, so the second power tap meets the OTA
        // state alone.
        gateway.socketConnect.sendOTAStart(5);
        AppStart.waitUntil(3000, () -> gateway.mIsOTAMode);
        HomeSteps.row(home, R.id.image_power).performClick();
        AppStart.idle(100);
        assertEquals(home.getString(R.string.ebee_alert_ota, "GW_10101"), HomeSteps.dialogMessage());
        HomeSteps.clickInDialog(R.id.dialog_bltc_button_positive);
        assertTrue(AppStart.next(home) instanceof BltcLightMeshOTAActivity);
    }
}
