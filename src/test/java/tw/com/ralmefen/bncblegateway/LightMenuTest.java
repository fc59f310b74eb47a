/*
 * Checks navigation only. The grid's menu icon must start the BLE system setting page. That page's
 * row shown with the instructions string must start the first guide page. The row is picked by the
 * text of the string resource, read from the page itself, so a change to that string does not
 * break the lookup.
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static tw.com.ralmefen.bncblegateway.LightSteps.*;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.UI.BltcBleSystemSettingActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcGuidePage1;

@RunWith(RobolectricTestRunner.class)
public class LightMenuTest {
    @Rule public StandIn standIn = new StandIn();

    /** The grid's menu icon opens the BLE system menu, whose guide row opens the guide. */
    @Test
    public void bleMenuOpensTheGuide() {
        MainActivity main = toLights();
        main.findViewById(R.id.image_menu).performClick();
        Activity menu = AppStart.next(main);
        assertEquals(BltcBleSystemSettingActivity.class, menu.getClass());
        clickRow(menu, R.id.list_system_setting, menu.getString(R.string.gateway_setting_instructions));
        assertEquals(BltcGuidePage1.class, AppStart.next(menu).getClass());
    }
}
