/*
 * Makes a group of two lights, opens the Colour bulb member's menu from the group settings and
 * taps blue there. The command must go to that light alone. The RGB command is matched with dest 1
 * followed by a comma, and nothing logged since the mark may name dest 1001.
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
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;
import tw.com.ralmefen.bncblegateway.model.GroupItem;

/** A member light's settings from the group screen. */
@RunWith(RobolectricTestRunner.class)
public class GroupMemberTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void memberSettingsChangeThatLightOnly() {
        Activity[] s = GroupSteps.groupSetting("Colour bulb", "CT downlight");
        long mark = AppStart.logMark();
        AppStart.tile(s[1], R.id.list_members, "Colour bulb").findViewById(R.id.image_item_menu).performClick();
        Activity member = AppStart.next(s[1]);
        member.findViewById(R.id.image_blue).performClick();
        // The trailing comma stops dest 1 from also matching ids such as 1001 that begin with the
        // same digit.
        String sent = GroupSteps.waitForCommand(mark, "'c':'nodeSetRGB','dest':1,");
        assertTrue(sent, !sent.contains("'dest':1001"));
        GroupSteps.back(member, s[1]);
    }
}
