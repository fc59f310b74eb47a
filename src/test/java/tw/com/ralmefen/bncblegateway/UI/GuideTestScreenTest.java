/*
 * Opens the test screen from Home's Test button and checks its brightness-and-temperature block.
 * That block must hold exactly two seek bars, each starting at progress 50. The collect helper
 * walks the view tree, so the bars are found however deeply the layout nests them.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.R;

/**
 * The test screen, opened by Home's "Test" button (its layout hands the click to Home's
 * onClick).
 */
@RunWith(RobolectricTestRunner.class)
public class GuideTestScreenTest {
    @Test
    public void homeTestClickOpensTheTestScreenWithBothBarsAtHalf() {
        // AppStart.toHome(false) brings up Home directly, and the cast relies on it returning a
        // BltcHomeActivity.
        BltcHomeActivity home = (BltcHomeActivity) AppStart.toHome(false);
        home.findViewById(R.id.image_test).performClick();
        Activity screen = AppStart.next(home);
        assertEquals(BltcTest.class, screen.getClass());
        View bars = screen.findViewById(R.id.sub_brightness_and_temperature_land);
        java.util.ArrayList<View> seekBars = new java.util.ArrayList<>();
        collect(bars, seekBars);
        // Exactly two bars must be found, so an extra nested SeekBar in this block would fail the
        // count.
        assertEquals(2, seekBars.size());
        for (View bar : seekBars) assertEquals(50, ((SeekBar) bar).getProgress());
    }

    /**
     * Walks the subtree depth-first, root included, and adds every SeekBar it meets. A SeekBar is
     * not a ViewGroup, so the walk stops at each bar.
     */
    private static void collect(View v, java.util.ArrayList<View> out) {
        if (v instanceof SeekBar) out.add(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }
}
