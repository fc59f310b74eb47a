/*
 * Opens the add-group flow from the list's hint row, clears the name in the dialog that appears
 * and confirms it. Two checks show the refusal. The latest dialog must be a different one from the
 * name dialog, and the commands logged since the mark must hold no gListAdd.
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

/** An empty group name is refused. */
@RunWith(RobolectricTestRunner.class)
public class GroupCreateEmptyNameTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void createGroupWithAnEmptyNameWarnsAndSendsNothing() {
        Activity groups = GroupSteps.toGroups();
        long mark = AppStart.logMark();
        groups.findViewById(R.id.layout_add_group_hint).performClick();
        Activity add = AppStart.next(groups);
        // The name dialog opens together with the add screen, so it is fetched right after next.
        Dialog name = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) name.findViewById(R.id.dialog_bltc_edit_text)).setText("");
        name.findViewById(R.id.dialog_bltc_button_positive).performClick();
        AppStart.idle(300);
        // The add screen's text serves as the failure message, showing what was on screen when the
        // check failed.
        assertTrue(AppStart.screenText(add), ShadowDialog.getLatestDialog() != name);
        assertFalse(AppStart.commandsSince(mark).contains("gListAdd"));
    }
}
