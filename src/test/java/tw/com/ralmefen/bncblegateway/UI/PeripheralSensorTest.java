/*
 * Switches the 196 sensor light from PIR to auto-dim, sets a default group as its target through
 * three nested screens, saves, and reopens the option screen to see the values come back.
 * openOption is shared with the auto-dim and PIR tests: it goes from a light's tile through its
 * light page and edit list to the sensor title page, then swipes to the option screen. The target
 * path runs option, sensor setting, selection and the setting grid, and each screen is left in
 * reverse order with its own save or back step.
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

/** A sensor light (type 34) switched from PIR to auto-dim with a group as target, saved to the gateway. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralSensorTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void sensorLightModeAndTargetReachTheGateway() {
        Activity main = LightSteps.toLights();
        Activity option = openOption(main, "Sensor light 196");
        // PIR starts ticked; ticking auto-dim unticks it, as the next check shows.
        assertTrue(((CheckBox) option.findViewById(R.id.sensor_setting_option_pir_checkbox)).isChecked());

        option.findViewById(R.id.sensor_setting_option_auto_dim_checkbox).performClick();
        assertFalse(((CheckBox) option.findViewById(R.id.sensor_setting_option_pir_checkbox)).isChecked());
        option.findViewById(R.id.sensor_setting_option_button_setting).performClick();
        Activity sensorSetting = AppStart.next(option);
        sensorSetting.findViewById(R.id.sensor_setting_setting_button).performClick();
        Activity selected = AppStart.next(sensorSetting);
        selected.findViewById(R.id.layout_select_group).performClick();
        Activity setting = AppStart.next(selected);
        // The default group name with 2 appended.
        String group2 = setting.getString(R.string.group_default_group_name) + 2;
        AppStart.tile(setting, R.id.grid_list_setting, group2).performClick();
        setting.findViewById(R.id.button_save).performClick();
        AppStart.backTo(selected);
        AppStart.backTo(sensorSetting);
        // The sensor-setting screen shows the group before its own save button is pressed.
        assertEquals(group2, ((TextView) sensorSetting.findViewById(R.id.sensor_setting_current_text)).getText().toString());
        sensorSetting.findViewById(R.id.sensor_setting_save_button).performClick();
        AppStart.backTo(option);

        // The option screen's Save sends the settings and leads back to main.
        PeripheralSteps.saveAndComplete(option, R.id.sensor_setting_option_button_save, R.string.light_motion_message_complete, main);

        // opened again, the page shows what the gateway now holds
        option = openOption(main, "Sensor light 196");
        // After reopening, PIR is off, auto-dim on and the group is the target.
        assertFalse(((CheckBox) option.findViewById(R.id.sensor_setting_option_pir_checkbox)).isChecked());
        assertTrue(((CheckBox) option.findViewById(R.id.sensor_setting_option_auto_dim_checkbox)).isChecked());
        assertEquals(group2, ((TextView) option.findViewById(R.id.sensor_setting_option_current_setting)).getText().toString());
    }

    /** Long press on a sensor light, its light page's edit button, the "sensor setting" row, a swipe. */
    static Activity openOption(Activity main, String name) {
        Activity light = PeripheralSteps.longPress(main, name);
        // A sensor light's long press opens a light page, so its edit button and the
        // sensor-setting row come before the swipe.
        light.findViewById(R.id.image_edit).performClick();
        Activity edit = AppStart.next(light);
        PeripheralSteps.tapRow(edit, R.id.list_light_edit, edit.getString(R.string.sensor_setting));
        Activity title = AppStart.next(edit);
        PeripheralSteps.swipeLeft(title.findViewById(R.id.sensor_title_page_layout_motion_title_page));
        // 2 s lets the swipe start the option screen, and the 1 s after it lets that screen load
        // its values.
        AppStart.idle(2000);
        Activity option = AppStart.next(title);
        AppStart.idle(1000);
        assertTrue(AppStart.screenText(option), option instanceof BltcSensorSettingOptionActivity);
        return option;
    }
}
