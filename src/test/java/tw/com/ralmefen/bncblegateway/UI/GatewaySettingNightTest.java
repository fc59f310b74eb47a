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

/** Job 25: a camera lamp's night-light mode (config.cgi) and night scene, saved. */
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
        long mark = AppStart.logMark();
        night.findViewById(R.id.image_night_auto).performClick();
        // Auto sends the off time the pickers show, the gateway's stored 6:00.
        AppStart.waitLog(mark, "\"night_auto_off_h\":6,\"night_auto_off_m\":0", 3000);
        assertEquals(2, GatewaySettingSteps.gateway().mNight);
        night.findViewById(R.id.button_raduis_left).performClick();
        AppStart.waitUntil(5000, night::isFinishing);
        assertEquals(2, GatewaySettingSteps.gateway().mNight);
    }
}
