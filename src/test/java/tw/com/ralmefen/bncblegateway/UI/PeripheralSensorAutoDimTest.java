/*
 * Sets the 198 sensor light's PIR keep time to one minute, then ticks auto-dim on its own page,
 * and checks on the option screen that PIR is now off and auto-dim on. Save must send the V2
 * motion command with those values, and the absence of any Ph13 text rules out the command the 196
 * light also gets.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.LightSteps;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/** A WN198 sensor light (type 32): PIR keep time, then auto-dim on its own page, which turns PIR off. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralSensorAutoDimTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void pir198KeepTimeAndAutoDimReachTheGateway() {
        Activity main = LightSteps.toLights();
        // Reuses PeripheralSensorTest's way into the option screen with this light's tile name.
        Activity option = PeripheralSensorTest.openOption(main, "Sensor light 198");
        option.findViewById(R.id.sensor_setting_option_image_setting).performClick();
        Activity edit = AppStart.next(option);
        PeripheralSteps.tapRow(edit, R.id.list_light_edit, edit.getString(R.string.sensor_pir));
        Activity pir = AppStart.next(edit);
        assertTrue(pir instanceof BltcSensor198PIRSettingActivity);
        // The one-minute choice appears as 60 in the sent data.
        pir.findViewById(R.id.sensor198_pir_setting_keep_time_1min_radio_button).performClick();
        pir.findViewById(R.id.sensor198_pir_setting_image_back).performClick();

        PeripheralSteps.tapRow(edit, R.id.list_light_edit, edit.getString(R.string.sensor_auto_dim));
        Activity autoDim = AppStart.next(edit);
        CheckBox autoDimCheck = autoDim.findViewById(R.id.sensor_auto_dim_setting_auto_dim_checkbox);
        // Auto-dim starts unticked, so one click turns it on.
        assertFalse(autoDimCheck.isChecked());
        autoDimCheck.performClick();
        autoDim.findViewById(R.id.sensor_auto_dim_setting_image_back).performClick();
        edit.findViewById(R.id.image_back).performClick();
        AppStart.backTo(option);
        // The test never clicks the PIR checkbox; it is unticked because auto-dim was turned on.
        assertFalse(((CheckBox) option.findViewById(R.id.sensor_setting_option_pir_checkbox)).isChecked());
        assertTrue(((CheckBox) option.findViewById(R.id.sensor_setting_option_auto_dim_checkbox)).isChecked());

        // Taken after navigation, so sent holds only what Save caused.
        long mark = AppStart.logMark();
        option.findViewById(R.id.sensor_setting_option_button_save).performClick();
        // Waits up to 10 s for the completed screen.
        assertTrue(PeripheralSteps.nextWithin(10000, option) instanceof BltcPeripheralSettingCompletedActivity);
        String sent = AppStart.commandsSince(mark);
        // type 32 takes the V2 command only: PIR off (threshold 165), keep time 60 s, light sensor on, its band 5..105 lux
        assertTrue(sent, sent.contains("{'c':'nodeSetMotionSensorV2','dest':40,'d':[40,0,165,60,1,105,5,50,1,3,1]} -> {\"err\":0}"));
        assertFalse(sent, sent.contains("Ph13"));
    }
}
