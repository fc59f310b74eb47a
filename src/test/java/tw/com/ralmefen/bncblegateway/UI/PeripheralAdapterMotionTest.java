/*
 * Opens the microwave adapter's motion screen from the light grid, going through the long press,
 * the edit screen and the motion-setting row. It checks the settings read from the gateway,
 * changes sensitivity and time, and saves. It then reopens the screen and checks the saved values
 * are read back. openMotion holds the shared steps, so both reads take the same path.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.RadioButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.LightSteps;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/** The microwave adapter (type 30): its motion screen reads and saves the adapter's mmWave settings. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralAdapterMotionTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void adapterSensitivityIsReadFromAndSavedToTheGateway() {
        Activity main = LightSteps.toLights();
        Activity light = PeripheralSteps.longPress(main, "Microwave adapter");
        light.findViewById(R.id.image_edit).performClick();
        Activity edit = AppStart.next(light);
        Activity adapter = openMotion(edit);
        // Before any change, the screen shows the 30-second option checked.
        assertTrue(((RadioButton) adapter.findViewById(R.id.time_30_sec)).isChecked());

        adapter.findViewById(R.id.adapter_sensitivity_higher).performClick();
        adapter.findViewById(R.id.time_1_min).performClick();
        View bar = adapter.findViewById(R.id.two_button_bar);
        // After the changes the two-button bar must be visible. Its left button saves and finishes
        // the screen.
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.findViewById(R.id.button_raduis_left).performClick();
        // The 1.5 s idle gives the save time to go out and the screen time to finish.
        AppStart.idle(1500);
        assertTrue(adapter.isFinishing());

        // a new screen reads the values back from the gateway
        adapter = openMotion(edit);
        assertTrue(((RadioButton) adapter.findViewById(R.id.adapter_sensitivity_higher)).isChecked());
        assertTrue(((RadioButton) adapter.findViewById(R.id.time_1_min)).isChecked());
    }

    private static Activity openMotion(Activity edit) {
        // Taps the row in the edit list whose text is the motion-setting label, then idles a
        // second so the new screen can read its values.
        PeripheralSteps.tapRow(edit, R.id.list_light_edit, edit.getString(R.string.light_motion_setting));
        Activity adapter = AppStart.next(edit);
        AppStart.idle(1000);
        // The type check fails early if a different row was opened.
        assertTrue(adapter instanceof BltcAdapterMotionSettingActivity);
        return adapter;
    }
}
