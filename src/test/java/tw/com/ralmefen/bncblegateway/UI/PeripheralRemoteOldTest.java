/*
 * Opens the light grid of gateway EBGW-000707-MIDFW, sets the remote's key 2 to the fourth default
 * group, saves, and reopens the option screen to see that group again. openOption enters the
 * option screen from the remote's tile, and key2 reads the label of key 2 that each check
 * compares.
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

/**
 * A remote control on a gateway whose firmware reports its lights' versions
 * (bt_new_add_version_gateway) but is older than the new-remote version
 * (bt_new_remote_version_gateway): its four keys' groups, saved with the key-group command.
 */
@RunWith(RobolectricTestRunner.class)
public class PeripheralRemoteOldTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void oldRemoteKeyGroupReachesTheGateway() {
        // The gateway id passed here picks the firmware case this class covers; the other tests
        // call toLights with no argument.
        Activity main = LightSteps.toLights("EBGW-000707-MIDFW");
        Activity option = openOption(main);
        // Group names are the default group name with the number appended, so this is that name
        // followed by 4.
        String group4 = option.getString(R.string.group_default_group_name) + 4;

        option.findViewById(R.id.button_setting).performClick();
        Activity setting = AppStart.next(option);
        // Key 2 is chosen before the tile, so the group is set on that key.
        setting.findViewById(R.id.image_remote_button2).performClick();
        AppStart.tile(setting, R.id.grid_list_setting, group4).performClick();
        setting.findViewById(R.id.button_save).performClick();
        AppStart.backTo(option);
        assertEquals(group4, key2(option));

        PeripheralSteps.saveAndComplete(option, R.id.button_save, R.string.light_remote_message_complete, main);

        // opened again, key 2 shows the group the gateway now holds
        assertEquals(group4, key2(openOption(main)));
    }

    private static Activity openOption(Activity main) {
        Activity title = PeripheralSteps.longPress(main, "Remote");
        PeripheralSteps.swipeLeft(title.findViewById(R.id.layout_remote_title_page));
        // Polls up to 5 s for the option screen, then the 2 s idle lets the key labels fill in
        // before key2 reads them.
        Activity option = PeripheralSteps.nextWithin(5000, title);
        assertTrue(AppStart.screenText(option), option instanceof BltcRemoteControlSettingOptionActivity);
        AppStart.idle(2000);
        return option;
    }

    private static String key2(Activity option) {
        // A label not yet filled gives an empty string, which fails the equality checks.
        return ((TextView) option.findViewById(R.id.current_setting2)).getText().toString();
    }
}
