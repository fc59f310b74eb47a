/*
 * Drives the motion sensor's screens from the light grid through the option screen and its edit
 * list to the day/night page, then checks that the chosen window is sent with the motion settings.
 * The test reads the default on time, ticks the window on, has one time refused and one accepted,
 * and backs out to the option screen, where it presses Save. pickTime fills in the time dialog by
 * walking its view tree by child index. The log mark is taken just before Save, so only the
 * commands Save causes are checked.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.LightSteps;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/** A motion sensor's day/night window, kept on the node and sent by the option screen's Save. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralDayNightTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void dayNightWindowIsSavedWithTheMotionSettings() {
        Activity main = LightSteps.toLights();
        Activity option = PeripheralMotionTest.openOption(main);
        option.findViewById(R.id.motion_setting_option_image_setting).performClick();
        Activity edit = AppStart.next(option);
        PeripheralSteps.tapRow(edit, R.id.list_light_edit, edit.getString(R.string.light_motion_setting_day_night));
        Activity dayNight = AppStart.next(edit);
        TextView onTime = dayNight.findViewById(R.id.on_time);
        // 18:00 is the on time before any change; the asserts below compare against it to tell a
        // refused pick from an accepted one.
        assertEquals("18:00", onTime.getText().toString());

        // Ticks the day/night checkbox, which the option screen later reads back as checked.
        dayNight.findViewById(R.id.checkbox_day_night).performClick();
        // an on time equal to the off time (06:00) is refused
        pickTime(dayNight, R.id.on_time, 6, 0);
        // The refusal shows a BltcDialogMessage and leaves the on time at 18:00.
        assertTrue(ShadowDialog.getLatestDialog() instanceof BltcDialogMessage);
        assertEquals("18:00", onTime.getText().toString());
        // A time that differs from the off time is accepted and replaces the label.
        pickTime(dayNight, R.id.on_time, 19, 30);
        assertEquals("19:30", onTime.getText().toString());

        dayNight.findViewById(R.id.image_back).performClick();
        edit.findViewById(R.id.image_back).performClick();
        AppStart.backTo(option);
        assertTrue(((CheckBox) option.findViewById(R.id.motion_setting_option_day_night_checkbox)).isChecked());
        // Taken after all navigation, so the commands read below are only those sent by Save.
        long mark = AppStart.logMark();
        option.findViewById(R.id.motion_setting_option_button_save).performClick();
        assertTrue(PeripheralSteps.nextWithin(10000, option) instanceof BltcPeripheralSettingCompletedActivity);
        String sent = AppStart.commandsSince(mark);
        // The data holds 19,30, the on time picked above; if the check fails, the message prints
        // everything that was sent.
        assertTrue(sent, sent.contains("{'c':'nodeSetMotionSensor','dest':5,'d':[5,1,50,30,0,10,100,1,19,30,0,6,0,0]} -> {\"err\":0}"));
    }

    /** Taps a time, turns the picker's wheels and confirms. */
    private static void pickTime(Activity activity, int id, int hour, int minute) {
        activity.findViewById(id).performClick();
        // Lets the time dialog appear before it is fetched as the latest dialog.
        AppStart.idle(200);
        Dialog picker = ShadowDialog.getLatestDialog();
        // The content root has one child; within it, child 1 holds the wheels and child 2 the
        // buttons, so a change to the dialog's layout breaks these indexes.
        ViewGroup pickers = (ViewGroup) ((ViewGroup) picker.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        // Wheel 0 takes the hour and wheel 2 the minute; the wheel at index 1 is left alone.
        ViewGroup wheels = (ViewGroup) pickers.getChildAt(1);
        ((NumberPicker) wheels.getChildAt(0)).setValue(hour);
        ((NumberPicker) wheels.getChildAt(2)).setValue(minute);
        ViewGroup buttons = (ViewGroup) pickers.getChildAt(2);
        // Buttons are matched by the confirm text rather than by position, so only the confirm
        // button is clicked.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View b = buttons.getChildAt(i);
            if (((Button) b).getText().toString().equals(activity.getString(R.string.button_confirm))) b.performClick();
        }
        // Gives the screen time to accept or refuse the time before the caller asserts.
        AppStart.idle(200);
    }
}
