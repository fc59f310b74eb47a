package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tw.com.ralmefen.bncblegateway.AppStart.logMark;
import static tw.com.ralmefen.bncblegateway.AppStart.logSince;
import static tw.com.ralmefen.bncblegateway.AppStart.waitLog;
import static tw.com.ralmefen.bncblegateway.LightSteps.*;

import android.widget.GridView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LightJobsTest {
    @Rule public StandIn standIn = new StandIn();

    /** The grid lists the gateway's lights; a tap switches one, the title reloads the list. */
    @Test
    public void nodeGridTapSwitchesALight() {
        MainActivity main = toLights();
        GridView grid = main.findViewById(R.id.node_gridview);
        // "all" tile + every light but the gateway's own (255)
        assertEquals(gateway().socketConnect.NODES.size(), grid.getAdapter().getCount());
        assertTrue(AppStart.screenText(main).contains("Colour bulb"));
        assertTrue(node(1).isPowerOn);
        long mark = logMark();
        tile(main, 12).performClick();
        AppStart.idle(500);
        assertFalse("an offline light is not switched", logSince(mark).contains("'dest':12"));
        tile(main, 1).performClick();
        waitLog(mark, "{'c':'nodeSetPOW','dest':1,'d':0}", 3000);
        main.findViewById(R.id.main_title).performClick();
        waitLog(mark, "[1,\"Colour bulb\",0,1,", 3000);
        AppStart.idle(300);
        assertFalse(node(1).isPowerOn);
    }

    /** A light's info is stored on that light, even when the next command leaves before it comes. */
    @Test
    public void nodeInfoLandsOnTheLightAskedFor() {
        toLights();
        gateway().socketConnect.sendNodeGet(1);
        gateway().socketConnect.setNodePOW(2, true);
        // both leave at once, before the gateway answers, as on a slow link
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        AppStart.idle(1000);
        assertEquals("CT downlight", node(2).nodeName);
        assertEquals("Colour bulb", node(1).nodeName);
    }
}
