/*
 * Creates a two-light group, adds a scene from the group settings, and confirms both the dialog
 * and the left button of the two-button bar. sceAdd must reach group 1001. Afterwards the night
 * slot must show Scene 1, and tapping its icon must send sceLoad to the group.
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

/** A group's scenes. */
@RunWith(RobolectricTestRunner.class)
public class GroupSceneTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void sceneAddedToTheGroupIsLoadedByATap() {
        Activity[] s = GroupSteps.groupSetting("Colour bulb", "CT downlight");
        Activity setting = s[1];
        long mark = AppStart.logMark();
        setting.findViewById(R.id.icon_scene_add).performClick();
        AppStart.idle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bltc_button_positive).performClick();
        AppStart.idle(300);
        // The left button is looked up inside the group's two-button bar, so that bar's own button
        // is the one pressed.
        setting.findViewById(R.id.group_setting_two_button_bar).findViewById(R.id.button_raduis_left).performClick();
        GroupSteps.waitForCommand(mark, "'c':'sceAdd','dest':1001");
        // The pause lets the reply fill in the scene name before it is read. The new mark keeps
        // sceAdd out of the load wait.
        AppStart.idle(1500);
        mark = AppStart.logMark();
        assertEquals("Scene 1", ((android.widget.TextView) setting.findViewById(R.id.text_scene_name_night)).getText().toString());
        setting.findViewById(R.id.icon_scene_night).performClick();
        GroupSteps.waitForCommand(mark, "'c':'sceLoad','dest':1001");
    }
}
