/*
 * Taps the LAN gateway row's power button twice. The first tap, made while mPower is 1, must send
 * nodeSetPOW to 256 with d 0, bring mPower to 0 and make getAllPower report false. The second tap
 * must bring mPower back to 1.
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
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

/** The row's power button switches all the gateway's lights; the new state comes back. */
@RunWith(RobolectricTestRunner.class)
public class HomePowerTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void rowPowerSwitchesTheLightsOffAndOn() {
        Activity home = HomeSteps.homeWith(HomeSteps.LAN);
        GatewayItem gateway = AppStart.gateway(HomeSteps.LAN);
        // Starting from a known on state makes the first tap a switch-off.
        AppStart.waitUntil(5000, () -> gateway.mPower == 1);
        long mark = AppStart.logMark();
        HomeSteps.row(home, R.id.image_power).performClick();
        AppStart.waitLog(mark, "{'c':'nodeSetPOW','dest':256,'d':0}", 3000);
        AppStart.waitUntil(5000, () -> gateway.mPower == 0);
        assertEquals(false, gateway.socketConnect.getAllPower());

        // No log line is checked here; the returning state alone shows that the second command
        // took effect.
        HomeSteps.row(home, R.id.image_power).performClick();
        AppStart.waitUntil(5000, () -> gateway.mPower == 1);
    }
}
