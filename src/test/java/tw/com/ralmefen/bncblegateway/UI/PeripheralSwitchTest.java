/*
 * Sets a wall switch's target to all lights, saves, and reopens the option screen to see that
 * target again. openOption enters the option screen from the switch's tile, and current reads the
 * target label that every check compares with the all-lights string.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.LightSteps;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/** A wall switch (type 20) set to control all lights, saved to the gateway. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralSwitchTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void switchTargetReachesTheGateway() {
        Activity main = LightSteps.toLights();
        Activity option = openOption(main);
        String all = option.getString(R.string.light_all_default);
        // The target must differ from all lights at first, or the later equality would prove
        // nothing.
        assertTrue(!all.equals(current(option)));

        option.findViewById(R.id.button_setting).performClick();
        Activity selected = AppStart.next(option);
        // All-lights mode still opens the setting screen, whose save is pressed without picking a
        // tile.
        selected.findViewById(R.id.layout_select_all).performClick();
        Activity setting = AppStart.next(selected);
        setting.findViewById(R.id.button_save).performClick();
        AppStart.backTo(selected);
        // backTo runs once per screen, selected then option.
        AppStart.backTo(option);
        assertEquals(all, current(option));

        // Checks the switch's completion message and the return to main.
        PeripheralSteps.saveAndComplete(option, R.id.button_save, R.string.light_switch_message_complete, main);

        // opened again, the page shows the target the gateway now holds
        assertEquals(all, current(openOption(main)));
    }

    private static Activity openOption(Activity main) {
        Activity title = PeripheralSteps.longPress(main, "Switch");
        PeripheralSteps.swipeLeft(title.findViewById(R.id.layout_switch_title_page));
        Activity option = AppStart.next(title);
        // 1.5 s lets the option screen load its target before current reads it.
        AppStart.idle(1500);
        assertTrue(AppStart.screenText(option), option instanceof BltcSwitchSettingOptionActivity);
        return option;
    }

    private static String current(Activity option) {
        // A label not yet filled reads as an empty string.
        return ((TextView) option.findViewById(R.id.current_setting)).getText().toString();
    }
}
