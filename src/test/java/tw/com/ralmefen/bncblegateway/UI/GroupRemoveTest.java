/*
 * Creates one group, opens the remove screen, ticks Group 1 and presses the left button. After the
 * remove screen finishes and the list regains control, three things must hold. The log must hold
 * gListDel for 1001, the gateway must keep no groups, and the list must show its add hint again.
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

/** Deleting groups. */
@RunWith(RobolectricTestRunner.class)
public class GroupRemoveTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void deleteGroupsRemovesTheTickedGroupFromTheGateway() {
        Activity groups = GroupSteps.toGroups();
        GroupSteps.createGroup(groups, "Colour bulb");
        long mark = AppStart.logMark();
        groups.findViewById(R.id.image_group_remove).performClick();
        Activity remove = AppStart.next(groups);
        AppStart.tile(remove, R.id.grid_list_group, "Group 1").performClick();
        remove.findViewById(R.id.button_raduis_left).performClick();
        // Later checks read state the remove screen leaves behind, so it must finish before they
        // run.
        AppStart.waitUntil(5000, remove::isFinishing);
        // backTo returns control to the group list so it can refresh before its text is read.
        AppStart.backTo(groups);
        assertTrue(AppStart.commandsSince(mark).contains("{'c':'gListDel','gid':1001}"));
        assertEquals(0, LightSteps.gateway().socketConnect.GROUPS.size());
        assertTrue(AppStart.screenText(groups).contains("Add a group"));
    }
}
