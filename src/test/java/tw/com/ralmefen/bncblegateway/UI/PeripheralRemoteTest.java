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

/** Job 72: a remote control (type 12) with new firmware: key 2's lower half set to a group, saved to the gateway. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralRemoteTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void remoteKeyGroupReachesTheGateway() {
        Activity main = LightSteps.toLights();
        Activity option = openOption(main);
        String group3 = option.getString(R.string.group_default_group_name) + 3;

        option.findViewById(R.id.remote_button2_down).performClick();
        option.findViewById(R.id.button_setting).performClick();
        Activity setting = AppStart.next(option);
        AppStart.tile(setting, R.id.grid_list_setting, group3).performClick();
        assertEquals(group3, ((TextView) setting.findViewById(R.id.txv_group)).getText().toString());
        setting.findViewById(R.id.button_confirm).performClick();
        AppStart.backTo(option);
        assertEquals(group3, ((TextView) option.findViewById(R.id.txv_group)).getText().toString());

        option.findViewById(R.id.button_save).performClick();
        Activity completed = PeripheralSteps.nextWithin(10000, option);
        assertEquals(completed.getString(R.string.light_remote_message_complete),
                ((TextView) completed.findViewById(R.id.setting_complete)).getText().toString());
        AppStart.idle(1200);
        assertTrue(AppStart.next(completed) == main);

        // opened again, key 2's lower half shows the group the gateway now holds
        option = openOption(main);
        option.findViewById(R.id.remote_button2_down).performClick();
        AppStart.idle(300);
        assertEquals(group3, ((TextView) option.findViewById(R.id.txv_group)).getText().toString());
    }

    private static Activity openOption(Activity main) {
        Activity title = PeripheralSteps.longPress(main, "Remote");
        AppStart.idle(1000);
        PeripheralSteps.swipeLeft(title.findViewById(R.id.layout_remote_title_page));
        Activity option = PeripheralSteps.nextWithin(5000, title);
        assertTrue(AppStart.screenText(option), option instanceof BltcRemoteControlSettingOptionNewActivity);
        // the keys, then the group list, then the labels
        TextView group = option.findViewById(R.id.txv_group);
        AppStart.waitUntil(8000, () -> group.getText().length() > 0);
        return option;
    }
}
