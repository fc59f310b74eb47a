/*
 * Drives the guide pages that open from the light grid's menu. A short move must not turn a page,
 * a long right-to-left swipe moves forward, a left-to-right swipe moves back, and the last page's
 * button returns to the menu. The private swipe helper builds a three-event touch gesture on the
 * page's content view. Each page change is followed by AppStart.next, which picks up the activity
 * the previous one started.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.LightSteps;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/** The guide pages, reached from the light grid's menu, turned by swipes. */
@RunWith(RobolectricTestRunner.class)
public class GuidePagesTest {
    @Rule
    public StandIn standIn = new StandIn();

    /** A finger moving the given distance over the page: negative is right to left. */
    private static void swipe(Activity page, int distance) {
        View v = page.findViewById(R.id.layout_guide_content);
        long t = SystemClock.uptimeMillis();
        // The finger goes down at x 540, moves half the distance, then lifts at the full distance,
        // with the events 100 ms apart. For -600 it travels 540 → 240 → -60; for -40 it only
        // reaches 500.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 540, 900, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 540 + distance / 2, 900, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 540 + distance, 900, 0));
    }

    @Test
    public void swipesTurnTheGuidePagesAndTheLastPageLeadsBackToTheMenu() {
        Activity main = LightSteps.toLights();
        main.findViewById(R.id.image_menu).performClick();
        Activity menu = AppStart.next(main);
        ListView list = menu.findViewById(R.id.list_system_setting);
        // The list is laid out by hand so that getChildAt(0) returns a real row; without a layout
        // pass the ListView has no children.
        list.layout(0, 0, 1080, 1920);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity page = AppStart.next(menu);
        assertTrue(page instanceof BltcGuidePage1);

        swipe(page, -40);
        assertNull("a short move turns no page", shadowOf(page).getNextStartedActivity());
        // A long leftward swipe must finish page 1 as page 2 starts, so the page does not stay
        // open behind the next one.
        swipe(page, -600);
        assertTrue(page.isFinishing());
        page = AppStart.next(page);
        assertTrue(page instanceof BltcGuidePage2);
        // A positive distance is a left-to-right swipe, and it leads back to the first page.
        swipe(page, 600);
        page = AppStart.next(page);
        assertTrue(page instanceof BltcGuidePage1);
        // Three forward swipes walk from page 1 through pages 2, 3 and 4 in that order.
        for (Class<?> next : new Class<?>[]{BltcGuidePage2.class, BltcGuidePage3.class, BltcGuidePage4.class}) {
            swipe(page, -600);
            page = AppStart.next(page);
            assertEquals(next, page.getClass());
        }
        // On the last page the button finishes the page, and the next activity must be the very
        // menu instance opened earlier, not a new one.
        page.findViewById(R.id.button_text).performClick();
        assertTrue(page.isFinishing());
        assertEquals(menu, AppStart.next(page));
    }
}
