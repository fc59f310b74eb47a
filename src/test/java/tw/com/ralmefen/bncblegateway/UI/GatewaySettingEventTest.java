/*
 * Reaches BltcEventSetting through the Home row's record icon. Once loaded, the event light must
 * start off and push on. Switching the light on and saving must finish the page and set
 * mEventLight on the gateway item.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Switch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/** A camera lamp's event, recording and push settings from its Home row. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySettingEventTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void theEventLightIsSwitchedOnAndSaved() {
        Activity home = GatewaySettingSteps.homeWith("EBGW-000202-QWERT");
        Activity event = GatewaySettingSteps.clickRow(home, R.id.image_record);
        assertTrue(event instanceof BltcEventSetting);
        // The switches show the gateway's values only after loading, so 1000 ms pass before they
        // are read.
        AppStart.idle(1000);
        Switch light = event.findViewById(R.id.switch_event_light);
        assertTrue(!light.isChecked() && ((Switch) event.findViewById(R.id.switch_event_push)).isChecked());
        light.performClick();
        event.findViewById(R.id.button_raduis_left).performClick();
        AppStart.waitUntil(5000, event::isFinishing);
        // mEventLight is read from the in-memory gateway item after the page finishes.
        assertTrue(GatewaySettingSteps.gateway().mEventLight);
    }
}
