/*
 * Opens the motion sensor's detail page through the option screen and its edit list, picks a
 * two-minute hold and high sensitivity, and sends them with the left button of the two-button bar.
 * The test then checks that the page closes and that the mmWave command with the new values got a
 * reply with no error.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.LightSteps;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/** A motion sensor's hold time and sensitivity, saved with the mmWave command. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralMotionSettingTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void holdTimeAndSensitivityReachTheGateway() {
        Activity main = LightSteps.toLights();
        Activity option = PeripheralMotionTest.openOption(main);
        option.findViewById(R.id.motion_setting_option_image_setting).performClick();
        Activity edit = AppStart.next(option);
        PeripheralSteps.tapRow(edit, R.id.list_light_edit, edit.getString(R.string.light_motion_setting));
        Activity sensor = AppStart.next(edit);
        assertTrue(sensor instanceof BltcMotionSensorSettingActivity);

        sensor.findViewById(R.id.time_2_min).performClick();
        sensor.findViewById(R.id.sensitivity_high).performClick();
        View bar = sensor.findViewById(R.id.two_button_bar);
        // The bar is visible once a setting has changed; its left button sends.
        assertEquals(View.VISIBLE, bar.getVisibility());
        long mark = AppStart.logMark();
        bar.findViewById(R.id.button_raduis_left).performClick();
        // 1.5 s lets the send and the finish complete before the checks.
        AppStart.idle(1500);
        assertTrue(sensor.isFinishing());
        String sent = AppStart.commandsSince(mark);
        // The 120 in the data matches the two-minute hold counted in seconds.
        assertTrue(sent, sent.contains("{'c':'nodeSetMMWaveSensor','dest':5,'d':[1,5,10,120, 0]} -> {\"err\":0}"));
    }
}
