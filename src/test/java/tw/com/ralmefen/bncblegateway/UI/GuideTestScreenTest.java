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
 * Job 78: the test screen. Home's click handler opens it for a view with the id image_test; no
 * code sets a listener for that id, so the click is handed to Home's handler as a layout's
 * onClick would.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideTestScreenTest {
    @Test
    public void homeTestClickOpensTheTestScreenWithBothBarsAtHalf() {
        BltcHomeActivity home = (BltcHomeActivity) AppStart.toHome(false);
        View test = new View(home);
        test.setId(R.id.image_test);
        home.onClick(test);
        Activity screen = AppStart.next(home);
        assertEquals(BltcTest.class, screen.getClass());
        View bars = screen.findViewById(R.id.sub_brightness_and_temperature_land);
        java.util.ArrayList<View> seekBars = new java.util.ArrayList<>();
        collect(bars, seekBars);
        assertEquals(2, seekBars.size());
        for (View bar : seekBars) assertEquals(50, ((SeekBar) bar).getProgress());
    }

    private static void collect(View v, java.util.ArrayList<View> out) {
        if (v instanceof SeekBar) out.add(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }
}
