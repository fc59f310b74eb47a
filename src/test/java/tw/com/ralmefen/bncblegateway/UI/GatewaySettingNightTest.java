/*
 * Opens the night page from row 2 of the camera lamp's settings, then presses Auto and saves. At
 * each step it checks the request log and the gateway's mNight value.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/** A camera lamp's night-light mode (config.cgi) and its night scene (30% in gateways.txt), saved. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySettingNightTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void autoNightModeIsSentAndSaved() {
        BltcGatewaySettingActivity setting = GatewaySettingSteps.settings("EBGW-000202-QWERT");
        GatewaySettingSteps.clickItem(setting, R.id.gateway_setting_list, 2);
        Activity night = AppStart.next(setting);
        assertTrue(night instanceof BltcNightSettingActivity);
        AppStart.idle(1000);
        // The night scene's level loads as 30%, shown between bars in the screen text.
        assertTrue(AppStart.screenText(night), AppStart.screenText(night).contains("| 30% |"));
        // The mark sets where the next waitLog starts looking, so only what Auto sends can match.
        long mark = AppStart.logMark();
        night.findViewById(R.id.image_night_auto).performClick();
        // Auto sends the off time the pickers show, the gateway's stored 6:00.
        AppStart.waitLog(mark, "\"night_auto_off_h\":6,\"night_auto_off_m\":0", 3000);
        // Pressing Auto sets mNight to 2 before any save; saving must keep it at 2.
        assertEquals(2, GatewaySettingSteps.gateway().mNight);
        mark = AppStart.logMark();
        night.findViewById(R.id.button_raduis_left).performClick();
        AppStart.waitUntil(5000, night::isFinishing);
        // Saving sends the Night scene, and the log must show the gateway's reply with error code
        // 0 within 3000 ms.
        AppStart.waitLog(mark, "'sce_id':1,'n':'Night','d':[[0,30,0,255,255,255,20,5],]} -> {\"err\":0}", 3000);
        assertEquals(2, GatewaySettingSteps.gateway().mNight);
    }
}
