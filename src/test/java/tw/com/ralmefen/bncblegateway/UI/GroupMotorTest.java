/*
 * Makes a group of one motor light, reads the beam-angle bar's progress and drags it to 20. The
 * command for 20 must reach group 1001. The first nodeSetMotor since the mark must carry the
 * progress shown before the drag, so the shown angle goes out ahead of the new one.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.LightSteps;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/** The beam-angle slider of a group holding a motor light drives the group's motor. */
@RunWith(RobolectricTestRunner.class)
public class GroupMotorTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void groupBeamAngleSliderSendsTheShownAngleFirst() {
        Activity setting = GroupSteps.groupSetting("Colour panel")[1];
        SeekBar motor = setting.findViewById(R.id.single_ct_motor);
        // The progress is read before the mark; it is the value expected in the first motor
        // command.
        int shown = motor.getProgress();
        long mark = AppStart.logMark();
        LightSteps.drag(motor, 20);
        GroupSteps.waitForCommand(mark, "{'c':'nodeSetMotor','dest':1001, 'd':[20,255,255]}");
        assertEquals("{'c':'nodeSetMotor','dest':1001, 'd':[" + shown + ",255,255]}", LightSteps.firstSent(mark, "nodeSetMotor"));
    }
}
