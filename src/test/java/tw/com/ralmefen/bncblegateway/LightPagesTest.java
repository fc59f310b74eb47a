/*
 * Long-presses one light of each kind in turn, checks which page class opens, and checks one
 * command from that page's controls. Every wait runs against a single mark taken at the start.
 * Each page is closed with onBackPressed before the next long press, so the grid is in front
 * again. Because the mark is never renewed, every pattern carries its light's dest id to keep it
 * from matching lines sent for earlier lights.
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static tw.com.ralmefen.bncblegateway.AppStart.logMark;
import static tw.com.ralmefen.bncblegateway.AppStart.waitLog;
import static tw.com.ralmefen.bncblegateway.LightSteps.*;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.UI.FiveControlSettingActivity;
import tw.com.ralmefen.bncblegateway.UI.FourColorSettingActivity;
import tw.com.ralmefen.bncblegateway.UI.SingleColorSettingActivity;
import tw.com.ralmefen.bncblegateway.UI.ThreeColorSettingActivity;
import tw.com.ralmefen.bncblegateway.UI.TwoColorSettingActivity;

@RunWith(RobolectricTestRunner.class)
public class LightPagesTest {
    @Rule public StandIn standIn = new StandIn();

    /**
     * Long-presses the tile of meshId, fails unless the started activity is of the given class,
     * then idles 800 before returning it, so the page can settle before its controls are touched.
     */
    private static Activity open(MainActivity main, int meshId, Class<?> page) {
        Activity a = longPress(main, meshId);
        assertEquals(page, a.getClass());
        AppStart.idle(800);
        return a;
    }

    /** Each light type's long press opens its own page, whose controls reach the gateway. */
    @Test
    public void eachLightTypeOpensItsPage() {
        MainActivity main = toLights();
        long mark = logMark();

        Activity single = open(main, 3, SingleColorSettingActivity.class);
        drag(single.findViewById(R.id.layout_brightness_and_temperature).findViewById(R.id.seek_bar_brightness), 20);
        waitLog(mark, "{'c':'nodeSetLUX','dest':3,", 3000);
        single.onBackPressed();

        Activity two = open(main, 2, TwoColorSettingActivity.class);
        drag(two.findViewById(R.id.seek_bar_color_temperature), 70);
        waitLog(mark, "{'c':'nodeSetCT','dest':2,'d':70}", 3000);
        two.onBackPressed();

        Activity three = open(main, 14, ThreeColorSettingActivity.class);
        three.findViewById(R.id.image_green).performClick();
        waitLog(mark, "{'c':'nodeSetRGB','dest':14,", 3000);
        three.onBackPressed();

        Activity four = open(main, 13, FourColorSettingActivity.class);
        four.findViewById(R.id.image_blue).performClick();
        waitLog(mark, "{'c':'nodeSetRGB','dest':13,", 3000);
        four.onBackPressed();

        // Light 4 is switched on by a tile tap before its page opens, and that tap must send POW
        // 1. The brightness check below expects the page of the now lit strip.
        tile(main, 4).performClick();
        waitLog(mark, "{'c':'nodeSetPOW','dest':4,'d':1}", 3000);
        Activity five = open(main, 4, FiveControlSettingActivity.class);
        // On the lit strip, a touch of the brightness bar first sends the 40 % the bar shows.
        drag(five.findViewById(R.id.layout_five_control).findViewById(R.id.seek_bar_brightness), 70);
        waitLog(mark, "{'c':'nodeSetLUX','dest':4,'d':70}", 3000);
        // The firstSent pattern includes dest 4 because the same mark window already holds the
        // nodeSetLUX sent for light 3, which a bare command name would match first.
        assertEquals("{'c':'nodeSetLUX','dest':4,'d':40}", firstSent(mark, "'nodeSetLUX','dest':4"));
        // The red bar is dragged to 100, and the wait expects a nodeSet5CH whose first channel is
        // 255.
        drag(five.findViewById(R.id.seek_bar_red), 100);
        waitLog(mark, "{'c':'nodeSet5CH','dest':4, 'd':[255,", 3000);
        five.onBackPressed();
    }
}
