/*
 * Renames a repeater through its edit list, first with an empty name that must be refused, then
 * with a real one, and checks the new name on the light grid. It then deletes the repeater,
 * confirms the question and the result message, and checks that the grid comes back without the
 * name. rename is the dialog step both attempts share.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.LightSteps;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/** A repeater (type 16) renamed (an empty name is refused) and removed from the gateway. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralRepeaterTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void repeaterIsRenamedAndRemoved() {
        Activity main = LightSteps.toLights();
        Activity edit = PeripheralSteps.longPress(main, "Repeater");
        assertTrue(edit instanceof BltcLightEditActivity);

        rename(edit, "");
        // The empty name brings up a BltcDialogMessage.
        assertTrue(ShadowDialog.getLatestDialog() instanceof BltcDialogMessage);
        rename(edit, "Hall repeater");
        // Gives the rename time to reach the grid before leaving the edit screen.
        AppStart.idle(1500);
        edit.findViewById(R.id.image_back).performClick();
        AppStart.backTo(main);
        // screenText is both the searched text and the failure message, so a failure prints the
        // whole grid.
        assertTrue(AppStart.screenText(main), AppStart.screenText(main).contains("| Hall repeater |"));

        edit = PeripheralSteps.longPress(main, "Hall repeater");
        PeripheralSteps.tapRow(edit, R.id.list_light_edit, edit.getString(R.string.light_repeater_edit_delete));
        // The first positive button confirms the delete question.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bltc_button_positive).performClick();
        AppStart.idle(2000);
        // After the 2 s wait the latest dialog must be a second, showing message; its positive
        // button closes it.
        Dialog removed = ShadowDialog.getLatestDialog();
        assertTrue(removed instanceof BltcDialogMessage && removed.isShowing());
        removed.findViewById(R.id.dialog_bltc_button_positive).performClick();
        // Closing the message returns to the very same main activity, checked by identity.
        assertTrue(AppStart.next(edit) == main);
        AppStart.idle(1000);
        // After 1 s more the grid must no longer list the name.
        assertFalse(AppStart.screenText(main), AppStart.screenText(main).contains("Hall repeater"));
    }

    private static void rename(Activity edit, String name) {
        PeripheralSteps.tapRow(edit, R.id.list_light_edit, edit.getString(R.string.light_edit_rename));
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.dialog_bltc_edit_text)).setText(name);
        input.findViewById(R.id.dialog_bltc_button_positive).performClick();
        // 300 ms lets a refusal dialog show before the caller checks for it.
        AppStart.idle(300);
    }
}
