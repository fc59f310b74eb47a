/*
 * Starts Home with the LAN gateway connected and long-presses the row's power button. This must
 * open FiveColorSettingActivity aimed at mesh id 256, and tapping red must send nodeSetRGB to 256
 * with a reply of err 0.
 */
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

/** From Home, a long press on a BLE gateway's power button opens the colour page for all its lights. */
@RunWith(RobolectricTestRunner.class)
public class HomeColourTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void powerLongPressOpensTheColourPageForAllLights() {
        Activity home = HomeSteps.homeWith(HomeSteps.LAN);
        HomeSteps.row(home, R.id.image_power).performLongClick();
        Activity colour = AppStart.next(home);
        assertEquals(FiveColorSettingActivity.class, colour.getClass());
        // The default of 0 means a missing extra fails the check instead of matching by chance.
        assertEquals(256, colour.getIntent().getIntExtra(MainActivity.MESH_ID, 0));
        // The colour screen gets a second to settle before the log mark is taken, so only the
        // command from the red tap is matched.
        AppStart.idle(1000);
        long mark = AppStart.logMark();
        colour.findViewById(R.id.image_red).performClick();
        // Waits up to 3 s for this exact request-and-reply line; d carries the RGB triple 255, 0,
        // 0.
        AppStart.waitLog(mark, "{'c':'nodeSetRGB','dest':256,'d':[255,0,0]} -> {\"err\":0}", 3000);
    }
}
