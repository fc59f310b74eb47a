/*
 * Unticks the motion sensor's PIR checkbox, picks a single light as its target, saves, and reopens
 * the option screen to see that the new values come back. openOption is also the day/night and
 * detail-setting tests' way into the option screen.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.LightSteps;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/** A motion sensor's PIR switch and target, saved to the gateway; the "setting completed" page. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralMotionTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void motionSensorSwitchAndTargetReachTheGateway() {
        Activity main = LightSteps.toLights();
        Activity option = openOption(main);
        // PIR starts ticked, so the click below turns it off, and the final check expects it
        // unticked.
        assertTrue(((CheckBox) option.findViewById(R.id.motion_setting_option_motion_checkbox)).isChecked());

        option.findViewById(R.id.motion_setting_option_motion_checkbox).performClick();
        option.findViewById(R.id.motion_setting_option_button_setting).performClick();
        Activity selected = AppStart.next(option);
        // Single-light mode leads to a grid of light tiles, one of them named Colour bulb.
        selected.findViewById(R.id.layout_select_single).performClick();
        Activity setting = AppStart.next(selected);
        AppStart.tile(setting, R.id.grid_list_setting, "Colour bulb").performClick();
        setting.findViewById(R.id.button_save).performClick();
        // backTo runs once per screen, selected then option, undoing the two screens opened above.
        AppStart.backTo(selected);
        AppStart.backTo(option);
        assertEquals("Colour bulb", ((TextView) option.findViewById(R.id.motion_setting_option_current_setting)).getText().toString());

        // Also checks that the completed screen returns to this same main, which openOption reuses
        // below.
        PeripheralSteps.saveAndComplete(option, R.id.motion_setting_option_button_save, R.string.light_motion_message_complete, main);

        // the gateway answers the new settings when the sensor's page is opened again
        option = openOption(main);
        assertFalse(((CheckBox) option.findViewById(R.id.motion_setting_option_motion_checkbox)).isChecked());
        assertEquals("Colour bulb", ((TextView) option.findViewById(R.id.motion_setting_option_current_setting)).getText().toString());
    }

    /** Long press on the motion sensor's tile and a swipe: its option screen. */
    static Activity openOption(Activity main) {
        // The long press opens the motion title page, and a left swipe on it leads to the option
        // screen.
        Activity title = PeripheralSteps.longPress(main, "Motion sensor");
        PeripheralSteps.swipeLeft(title.findViewById(R.id.layout_motion_title_page));
        // 1.5 s lets the swipe start the next screen; the later 1 s lets the option screen load
        // its values before callers read them.
        AppStart.idle(1500);
        Activity option = AppStart.next(title);
        AppStart.idle(1000);
        // On failure the message is the text on screen, showing where the flow went instead.
        assertTrue(AppStart.screenText(option), option instanceof BltcMotionSettingOptionActivity);
        return option;
    }
}
