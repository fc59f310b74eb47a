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

/** Job 74: an X-Key button (type 28): key 3's upper half set to a group, saved to the gateway. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralXKeyTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void xKeyGroupReachesTheGateway() {
        Activity main = LightSteps.toLights();
        Activity option = openOption(main);
        String group5 = option.getString(R.string.group_default_group_name) + 5;

        option.findViewById(R.id.imageButton3Upper).performClick();
        option.findViewById(R.id.button_setting).performClick();
        Activity setting = AppStart.next(option);
        AppStart.tile(setting, R.id.grid_list_setting, group5).performClick();
        assertEquals(group5, ((TextView) setting.findViewById(R.id.txv_group)).getText().toString());
        setting.findViewById(R.id.button_confirm).performClick();
        AppStart.backTo(option);
        assertEquals(group5, ((TextView) option.findViewById(R.id.txv_group)).getText().toString());

        option.findViewById(R.id.button_save).performClick();
        Activity completed = PeripheralSteps.nextWithin(10000, option);
        assertEquals(completed.getString(R.string.light_remote_message_complete),
                ((TextView) completed.findViewById(R.id.setting_complete)).getText().toString());
        AppStart.idle(1200);
        assertTrue(AppStart.next(completed) == main);

        // opened again, key 3's upper half shows the group the gateway now holds
        option = openOption(main);
        option.findViewById(R.id.imageButton3Upper).performClick();
        AppStart.idle(300);
        assertEquals(group5, ((TextView) option.findViewById(R.id.txv_group)).getText().toString());
    }

    private static Activity openOption(Activity main) {
        Activity title = PeripheralSteps.longPress(main, "X-key");
        AppStart.idle(1000);
        PeripheralSteps.swipeLeft(title.findViewById(R.id.layout_remote_title_page));
        Activity option = PeripheralSteps.nextWithin(5000, title);
        assertTrue(AppStart.screenText(option), option instanceof BltcXKeySettingOptionActivity);
        // the keys, then the group list, then the labels
        TextView group = option.findViewById(R.id.txv_group);
        AppStart.waitUntil(8000, () -> group.getText().length() > 0);
        return option;
    }
}
