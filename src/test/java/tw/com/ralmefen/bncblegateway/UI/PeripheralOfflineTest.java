/*
 * Checks that a swipe on a sleeping sensor's title page opens its instructions screen and sends no
 * motion-sensor command. The mark is taken before the swipe, so any command the swipe causes would
 * be caught.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.LightSteps;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/** A peripheral that is asleep (offline): the swipe leads to its wake-up instructions and asks the gateway nothing. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralOfflineTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void offlineSensorShowsInstructions() {
        Activity main = LightSteps.toLights();
        Activity title = PeripheralSteps.longPress(main, "Sleeping sensor");
        long mark = AppStart.logMark();
        PeripheralSteps.swipeLeft(title.findViewById(R.id.layout_motion_title_page));
        Activity next = AppStart.next(title);
        assertTrue(AppStart.screenText(next), next instanceof BltcMotionInstructionsActivity);
        // Waits 1 s so that a command sent late would still be recorded before the check.
        AppStart.idle(1000);
        // Any command text containing MotionSensor fails the test, which covers both the plain and
        // the V2 command names.
        assertFalse(AppStart.commandsSince(mark).contains("MotionSensor"));
    }
}
