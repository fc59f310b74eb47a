/*
 * Creates a group from eleven lights and inspects what was sent. The empty list must show its add
 * hint first. Afterwards the log must hold a gListAdd naming Group 1 and exactly two gListEdit
 * commands. The gateway's first group must get id 1001 and list all eleven members, and Group 1
 * must appear on the screen.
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

/** Creating a group from the group list. */
@RunWith(RobolectricTestRunner.class)
public class GroupCreateTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void createGroupSendsItsLightsInBatchesOfTenAndListsIt() {
        Activity groups = GroupSteps.toGroups();
        assertTrue(AppStart.screenText(groups).contains("Add a group"));
        long mark = AppStart.logMark();
        GroupSteps.createGroup(groups, "Colour bulb", "CT downlight", "Single lamp", "Five channel strip", "Colour panel",
                "RGBW bulb", "RGB strip", "Sensor light 198", "Sensor light 196", "Sensor light out", "Microwave adapter");
        String sent = AppStart.commandsSince(mark);
        assertTrue(sent, sent.contains("{'c':'gListAdd','n':'Group 1'}"));
        // Splitting on the command text yields one more piece than there are matches, so
        // subtracting one counts them. Eleven lights in batches of ten give ten then one, which is
        // two edits.
        assertEquals(sent, 2, sent.split("'c':'gListEdit'").length - 1);
        GroupItem group = LightSteps.gateway().socketConnect.GROUPS.get(0);
        assertEquals(1001, group.groupId);
        // Members fill in after the group record appears, hence a wait rather than a direct check.
        AppStart.waitUntil(3000, () -> group.groupNodeItems.size() == 11);
        assertTrue(AppStart.screenText(groups).contains("Group 1"));
    }
}
