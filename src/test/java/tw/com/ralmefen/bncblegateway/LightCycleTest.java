/*
 * Opens mesh id 1's page by long press and exercises the colour-cycle icon. A tap must send a
 * nodeSetPattern whose list starts with 0. A long press opens a dialog holding a speed bar, and
 * dragging that bar to 0 must send exactly [0,2]. The dialog is found by the view it contains, not
 * by a reference kept from the click.
 */
package tw.com.ralmefen.bncblegateway;

import static tw.com.ralmefen.bncblegateway.AppStart.logMark;
import static tw.com.ralmefen.bncblegateway.AppStart.waitLog;
import static tw.com.ralmefen.bncblegateway.LightSteps.*;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LightCycleTest {
    @Rule public StandIn standIn = new StandIn();

    /** The colour cycle starts with a tap; a long press picks its speed and starts it so. */
    @Test
    public void colourCycleStartsAndTakesASpeed() {
        MainActivity main = toLights();
        Activity page = longPress(main, 1);
        AppStart.idle(1000);
        long mark = logMark();
        page.findViewById(R.id.image_rgb_cycle).performClick();
        waitLog(mark, "{'c':'nodeSetPattern','dest':1,'d':[0,", 3000);
        // A second tap comes before the long press; the fresh mark taken afterwards keeps the
        // final wait from matching the pattern lines these taps send.
        page.findViewById(R.id.image_rgb_cycle).performClick();
        page.findViewById(R.id.image_rgb_cycle).performLongClick();
        AppStart.idle(300);
        Dialog speed = dialogWith(R.id.seekBarSpeed);
        android.widget.SeekBar bar = speed.findViewById(R.id.seekBarSpeed);
        long mark2 = logMark();
        drag(bar, 0);
        waitLog(mark2, "{'c':'nodeSetPattern','dest':1,'d':[0,2]}", 3000);
    }
}
