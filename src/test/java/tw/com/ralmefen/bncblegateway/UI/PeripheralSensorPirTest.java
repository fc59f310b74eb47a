/*
 * Two tests on the 196 sensor light's PIR page. The first picks move mode with a two-minute keep
 * time and high sensitivity, backs out to the option screen, and checks that Save sends both the
 * V2 motion command and the Ph13 mmWave command with those values. The second only checks, without
 * saving, that a chosen sensitivity is still selected when the page opens again.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RadioButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.LightSteps;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/** The PIR detail page of a WN196 sensor light (type 34), sent by the option screen's Save. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralSensorPirTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void pirDetectModeKeepTimeAndSensitivityReachTheGateway() {
        Activity main = LightSteps.toLights();
        Activity option = PeripheralSensorTest.openOption(main, "Sensor light 196");
        option.findViewById(R.id.sensor_setting_option_image_setting).performClick();
        Activity edit = AppStart.next(option);
        PeripheralSteps.tapRow(edit, R.id.list_light_edit, edit.getString(R.string.sensor_pir));
        Activity pir = AppStart.next(edit);
        assertTrue(pir instanceof BltcSensor196PIRSettingActivity);

        // The move-mode layout is clicked first, then its two-minute option.
        pir.findViewById(R.id.sensor196_pir_setting_detect_mode_move_layout).performClick();
        pir.findViewById(R.id.sensor196_pir_setting_detect_mode_move_2_min).performClick();
        pir.findViewById(R.id.sensor196_pir_setting_sensitivity_setting_high_radio_button).performClick();
        pir.findViewById(R.id.sensor196_pir_setting_image_back).performClick();
        edit.findViewById(R.id.image_back).performClick();
        AppStart.backTo(option);

        // Taken after navigation, so sent holds only Save's commands.
        long mark = AppStart.logMark();
        option.findViewById(R.id.sensor_setting_option_button_save).performClick();
        // Waits up to 10 s for the completed screen.
        assertTrue(PeripheralSteps.nextWithin(10000, option) instanceof BltcPeripheralSettingCompletedActivity);
        String sent = AppStart.commandsSince(mark);
        // keep time 120 s; trigger 50 (high), presence and detect 1 (move mode)
        assertTrue(sent, sent.contains("{'c':'nodeSetMotionSensorV2','dest':41,'d':[41,1,50,120,") && sent.contains("-> {\"err\":0}"));
        // The Ph13 data is checked in full; it carries the same 50 and 120.
        assertTrue(sent, sent.contains("{'c':'nodeSetMMWavePh13Sensor','dest':41,'d':[0,41,50,1,1,5,1,50,120,10,100,0,0]} -> {\"err\":0}"));
    }

    @Test
    public void theChosenSensitivityIsShownWhenThePageOpensAgain() {
        Activity main = LightSteps.toLights();
        Activity option = PeripheralSensorTest.openOption(main, "Sensor light 196");
        option.findViewById(R.id.sensor_setting_option_image_setting).performClick();
        Activity edit = AppStart.next(option);
        PeripheralSteps.tapRow(edit, R.id.list_light_edit, edit.getString(R.string.sensor_pir));
        Activity pir = AppStart.next(edit);
        pir.findViewById(R.id.sensor196_pir_setting_sensitivity_setting_middle_radio_button).performClick();
        pir.findViewById(R.id.sensor196_pir_setting_image_back).performClick();
        // Back on the edit list, the PIR row is tapped again and the check reads the page that
        // this second tap opens.
        AppStart.backTo(edit);
        PeripheralSteps.tapRow(edit, R.id.list_light_edit, edit.getString(R.string.sensor_pir));
        Activity again = AppStart.next(edit);
        // Middle must be the checked button there.
        assertTrue(((RadioButton) again.findViewById(R.id.sensor196_pir_setting_sensitivity_setting_middle_radio_button)).isChecked());
    }
}
