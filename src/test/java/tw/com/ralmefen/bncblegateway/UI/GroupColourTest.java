/*
 * Builds a group of two lights, then sets its colour and its five channels from the group settings
 * screen. Each wait reads only commands logged after the latest mark, so it sees just what the
 * latest tap caused. The red tap must send nodeSetRGB to group 1001 and leave the red colour in
 * the gateway's group record after returning. Dragging the red channel halfway must then send
 * nodeSet5CH to the group.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.LightSteps;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;
import tw.com.ralmefen.bncblegateway.model.GroupItem;

/** A group's colour, also as five channels (TYPE 27). */
@RunWith(RobolectricTestRunner.class)
public class GroupColourTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void groupColourAndFiveChannelsGoToTheGroup() {
        Activity[] s = GroupSteps.groupSetting("Colour bulb", "Five channel strip");
        long mark = AppStart.logMark();
        s[1].findViewById(R.id.image_group_color_setting).performClick();
        Activity colour = AppStart.next(s[1]);
        colour.findViewById(R.id.image_red).performClick();
        GroupSteps.waitForCommand(mark, "'c':'nodeSetRGB','dest':1001");
        // The idle gives the reply time to update the group record before the colour screen is
        // left.
        AppStart.idle(1000);
        GroupSteps.back(colour, s[1]);
        // The expected value is the red colour resource, read through the colour screen's own
        // resources.
        assertEquals(colour.getColor(R.color.red), LightSteps.gateway().socketConnect.getGroupItem(1001).color);

        // A fresh mark keeps the earlier RGB command out of the five-channel wait.
        mark = AppStart.logMark();
        s[1].findViewById(R.id.image_rgbtw).performClick();
        Activity five = AppStart.next(s[1]);
        GroupSteps.drag(five.findViewById(R.id.seek_bar_red), 0.5f);
        GroupSteps.waitForCommand(mark, "'c':'nodeSet5CH','dest':1001");
    }
}
