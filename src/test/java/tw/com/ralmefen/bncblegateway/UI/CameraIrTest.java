/*
 * Taps the IR button twice on the live view of the camera with hardware Z. After each tap it waits
 * until the gateway's answer has set the day-night mode on the gateway item. The first tap gives
 * mode 1 with the ir_light icon, the second gives mode 2 with ir_day. The log since the mark must
 * hold the config.cgi request of the second tap.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

/**
 * The IR / day-night button, shown for the camera of hardware "Z" (the stand-in's
 * EBGW-000606-ZCAMR): each tap sends the next mode in config.cgi, and the gateway's answer sets it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.videolan.libvlc", shadows = CameraSteps.ShadowLibVLC.class)
public class CameraIrTest {
    @Rule public StandIn standIn = new StandIn();

    static final String Z_CAMERA = "EBGW-000606-ZCAMR";

    @Test
    public void irButtonCyclesTheDayNightMode() {
        BltcGatewayViewActivity view = CameraSteps.liveView(Z_CAMERA);
        android.widget.ImageView ir = view.findViewById(R.id.image_ir);
        assertEquals(View.VISIBLE, ir.getVisibility());
        long mark = AppStart.logMark();
        ir.performClick();
        // The mode field is set from the gateway's answer, not from the tap, so the wait proves
        // the round trip.
        AppStart.waitUntil(5000, () -> AppStart.gateway(Z_CAMERA).mForce_day_night_mode == 1);
        // Checks which drawable resource the icon was last built from.
        assertEquals(R.drawable.ir_light, shadowOf(ir.getDrawable()).getCreatedFromResId());
        ir.performClick();
        AppStart.waitUntil(5000, () -> AppStart.gateway(Z_CAMERA).mForce_day_night_mode == 2);
        assertEquals(R.drawable.ir_day, shadowOf(ir.getDrawable()).getCreatedFromResId());
        String log = AppStart.logSince(mark);
        // Matched up to the trailing comma, so other fields may follow in the same request body.
        assertTrue(log, log.contains("/cgi-bin/config.cgi {\"force_day_night_mode\":2,\"ir_led_w_light_on\":4,"));
    }
}
