/*
 * Creates a two-light group and checks that its settings list CT downlight. It then drags
 * brightness to 70 percent and colour temperature to 30, and renames the group Kitchen. The gList
 * sent on return, followed by settle, lets the list refresh before the group is reopened by its
 * new name. Reopened, the brightness bar must be within one of its earlier progress. The CT bar
 * must read 30 and send 30 before the dragged 60.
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

/** A group's brightness, name and colour temperature. */
@RunWith(RobolectricTestRunner.class)
public class GroupSettingTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void brightnessAndNameGoToTheGatewayAndAreShownWhenReopened() {
        Activity[] s = GroupSteps.groupSetting("Colour bulb", "CT downlight");
        Activity setting = s[1];
        assertTrue(AppStart.screenText(setting), AppStart.screenText(setting).contains("CT downlight"));
        long mark = AppStart.logMark();
        SeekBar brightness = setting.findViewById(R.id.seek_bar_brightness);
        GroupSteps.drag(brightness, 0.7f);
        // Progress is read after the drag, so the later comparison uses whatever value the bar
        // actually reached.
        int progress = brightness.getProgress();
        LightSteps.drag(setting.findViewById(R.id.seek_bar_color_temperature), 30);
        setting.findViewById(R.id.image_group_name_edit).performClick();
        AppStart.idle(300);
        Dialog name = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) name.findViewById(R.id.dialog_bltc_edit_text)).setText("Kitchen");
        name.findViewById(R.id.dialog_bltc_button_positive).performClick();
        // The wait on the rename also returns everything logged since the mark, so the brightness
        // command is checked in that same text.
        String sent = GroupSteps.waitForCommand(mark, "{'c':'gListEdit','gid':1001,'n':'Kitchen'}");
        assertTrue(sent, sent.contains("'c':'nodeSetLUX','dest':1001"));
        mark = AppStart.logMark();
        GroupSteps.back(setting, s[0]);
        // Leaving the settings must make the list ask for gList again, which is what refreshes the
        // stored values.
        GroupSteps.waitForCommand(mark, "{'c':'gList'}");
        // settle waits until commands stop arriving, so the reopened screen reads the final state.
        GroupSteps.settle();
        setting = GroupSteps.openGroup(s[0], "Kitchen");
        // The bar shows the stored brightness again (progress and brightness round apart by one).
        assertEquals(progress, ((SeekBar) setting.findViewById(R.id.seek_bar_brightness)).getProgress(), 1);
        // The colour-temperature bar shows the group's CT, and sends that value first.
        SeekBar ct = setting.findViewById(R.id.seek_bar_color_temperature);
        // Unlike brightness, the colour temperature must come back exactly, with no tolerance.
        assertEquals(30, ct.getProgress());
        mark = AppStart.logMark();
        LightSteps.drag(ct, 60);
        GroupSteps.waitForCommand(mark, "{'c':'nodeSetCT','dest':1001,'d':60}");
        // firstSent gives the first nodeSetCT logged since the mark. It must carry the stored 30,
        // sent before the drag's 60.
        assertEquals("{'c':'nodeSetCT','dest':1001,'d':30}", LightSteps.firstSent(mark, "nodeSetCT"));
    }
}
