package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/**
 * Each connect sends the phone's info and time zone (info.cgi); the gateway's config then
 * gives the zone back. A phone west of Greenwich must not come back east of it.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewaySettingTimeZoneTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void aPhoneWestOfGreenwichGivesTheGatewayItsZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        Activity home = GatewaySettingSteps.homeWith("EBGW-000101-LBNVX");
        // The first connect sent the zone; leaving Home for the add screens and coming back
        // connects again and reads the config.
        home.findViewById(R.id.image_add_new_gateway).performClick();
        AppStart.next(home).findViewById(R.id.image_back).performClick();
        AppStart.backTo(home);
        AppStart.waitUntil(15000, () -> GatewaySettingSteps.gateway().mSocket && GatewaySettingSteps.gateway().mTimeZone.equals("GMT-05:00"));
    }
}
