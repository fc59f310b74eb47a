package tw.com.ralmefen.bncblegateway;

import static tw.com.ralmefen.bncblegateway.AppStart.logMark;
import static tw.com.ralmefen.bncblegateway.AppStart.waitLog;
import static tw.com.ralmefen.bncblegateway.LightSteps.*;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LightMotorTest {
    @Rule public StandIn standIn = new StandIn();

    /** The beam-angle slider of a motor light (work mode 9) drives its motor. */
    @Test
    public void beamAngleSliderDrivesTheMotor() {
        MainActivity main = toLights();
        Activity page = longPress(main, 11);
        AppStart.idle(1000);
        long mark = logMark();
        int shown = ((android.widget.SeekBar) page.findViewById(R.id.single_ct_motor)).getProgress();
        drag(page.findViewById(R.id.single_ct_motor), 20);
        waitLog(mark, "{'c':'nodeSetMotor','dest':11, 'd':[20,255,255]}", 3000);
        // The touch sends first the angle the bar shows (progress + 15, sent as progress).
        org.junit.Assert.assertEquals("{'c':'nodeSetMotor','dest':11, 'd':[" + shown + ",255,255]}", firstSent(mark, "nodeSetMotor"));
        // Opened again, the bar shows the angle the gateway now holds.
        page.findViewById(R.id.image_back).performClick();
        AppStart.backTo(main);
        AppStart.idle(1500);
        android.widget.SeekBar bar = longPress(main, 11).findViewById(R.id.single_ct_motor);
        AppStart.waitUntil(5000, () -> bar.getProgress() == 20);
    }
}
