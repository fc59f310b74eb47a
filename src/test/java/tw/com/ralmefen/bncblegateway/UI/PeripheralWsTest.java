/*
 * Drives the app's screens under Robolectric from the lights list to the first key's setting,
 * where it picks one target and the on function, then saves the whole switch setting through
 * PeripheralSteps. Each click opens a screen that AppStart.next returns. AppStart.backTo then
 * walks back through the same screens in reverse, so the order of steps follows the screen stack.
 * Reopening the switch at the end checks that the saved target is shown again, not only the label
 * left on the open screen.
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

/** The first key of a two-key wireless switch WS (type 38) set to turn a light on, saved to the gateway. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralWsTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void wsKeyTargetAndFunctionReachTheGateway() {
        Activity main = LightSteps.toLights();
        Activity option = openOption(main);

        option.findViewById(R.id.ws_2key_button_setting1_click_layout).performClick();
        Activity button = AppStart.next(option);
        button.findViewById(R.id.ws_button_setting_setting_button).performClick();
        Activity selected = AppStart.next(button);
        selected.findViewById(R.id.layout_select_single).performClick();
        Activity setting = AppStart.next(selected);
        // The target is picked by its tile label, and the button screen and the option row must
        // both show this same text after saving.
        AppStart.tile(setting, R.id.grid_list_setting, "Colour bulb").performClick();
        setting.findViewById(R.id.button_save).performClick();
        // Both screens are left in order, so the button screen is in front again before its target
        // label is read.
        AppStart.backTo(selected);
        AppStart.backTo(button);
        assertEquals("Colour bulb", ((TextView) button.findViewById(R.id.ws_button_setting_current_text)).getText().toString());
        button.findViewById(R.id.ws_button_setting_function_setting_on).performClick();
        button.findViewById(R.id.ws_button_setting_save_button).performClick();
        AppStart.backTo(option);
        // This is checked before the gateway save, so a failure here points to the key screen's
        // own save.
        assertEquals("Colour bulb", keyTarget(option));

        PeripheralSteps.saveAndComplete(option, R.id.ws_setting_save_button, R.string.light_remote_message_complete, main);

        // opened again, the key shows what the gateway now holds
        assertEquals("Colour bulb", keyTarget(openOption(main)));
    }

    private static Activity openOption(Activity main) {
        Activity title = PeripheralSteps.longPress(main, "WS switch");
        // Lets queued work run before the swipe, so the title page content is laid out and can
        // take the gesture.
        AppStart.idle(1000);
        PeripheralSteps.swipeLeft(title.findViewById(R.id.ws_title_page_content_layout));
        Activity option = AppStart.next(title);
        AppStart.idle(3000);
        // The message is the screen's text, so a failed check shows which screen came up instead.
        assertTrue(AppStart.screenText(option), option instanceof BltcWsSettingOptionActivity);
        return option;
    }

    private static String keyTarget(Activity option) {
        // The target label is looked up inside the key-1 row, since each key row has its own view
        // with this id.
        return ((TextView) option.findViewById(R.id.ws_2key_button_setting1).findViewById(R.id.item_ws_button_setting_target)).getText().toString();
    }
}
