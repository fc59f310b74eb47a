/*
 * Opens the colour-bulb page by long-pressing mesh id 1. It checks, in order, the commands sent by
 * the red swatch, the colour-temperature bar and the brightness bar, all against one mark.
 * firstSent returns the earliest matching line since the mark, which lets the test tell the value
 * sent on touch from the dragged value that follows it.
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.ralmefen.bncblegateway.AppStart.logMark;
import static tw.com.ralmefen.bncblegateway.AppStart.waitLog;
import static tw.com.ralmefen.bncblegateway.LightSteps.*;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.UI.FiveColorSettingActivity;

@RunWith(RobolectricTestRunner.class)
public class LightColourTest {
    @Rule public StandIn standIn = new StandIn();

    /** A colour bulb's page sends colour, colour temperature and brightness to the gateway. */
    @Test
    public void colourPageSetsRgbCtAndBrightness() {
        MainActivity main = toLights();
        Activity page = longPress(main, 1);
        assertEquals(FiveColorSettingActivity.class, page.getClass());
        AppStart.idle(1000);
        long mark = logMark();
        page.findViewById(R.id.image_red).performClick();
        waitLog(mark, "{'c':'nodeSetRGB','dest':1,'d':[", 3000);
        // A touch sends first the value its bar shows, then the dragged one.
        int ct = ((SeekBar) page.findViewById(R.id.seek_bar_color_temperature)).getProgress();
        // The bar's progress is read before the drag. The first nodeSetCT must then equal that
        // value, while the wait just below needs a later line carrying 30.
        drag(page.findViewById(R.id.seek_bar_color_temperature), 30);
        waitLog(mark, "{'c':'nodeSetCT','dest':1,'d':30}", 3000);
        assertEquals("{'c':'nodeSetCT','dest':1,'d':" + ct + "}", firstSent(mark, "nodeSetCT"));
        drag(page.findViewById(R.id.layout_brightness_and_temperature).findViewById(R.id.seek_bar_brightness), 50);
        waitLog(mark, "{'c':'nodeSetLUX','dest':1,", 3000);
        // The brightness wait matches any nodeSetLUX to dest 1, so the dragged 50 is not checked
        // itself. Only the first send is pinned, to 80, the value the bar holds for this bulb
        // before the touch.
        assertEquals("{'c':'nodeSetLUX','dest':1,'d':80}", firstSent(mark, "nodeSetLUX"));
    }
}
