/*
 * Opens the lens direction popup on the live view and taps its second entry. The config.cgi
 * request with len_v_direct 1 must then be in the log, and the gateway item must hold 1. The view
 * mode icon must be invisible afterwards.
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

/** The lens direction (mounting) menu sends config.cgi len_v_direct. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.videolan.libvlc", shadows = CameraSteps.ShadowLibVLC.class)
public class CameraLensTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void wallMountingIsSentToTheGatewayAndHidesTheViewModes() {
        BltcGatewayViewActivity view = CameraSteps.liveView(CameraSteps.DID);
        long mark = AppStart.logMark();
        view.findViewById(R.id.image_screen_orientation).performClick();
        AppStart.idle(200);
        // The popup is not a child of the activity, so it is taken from the application shadow as
        // the latest one shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView()).getChildAt(1).performClick();
        // Leaves time for the request and the gateway's answer before the log and gateway item are
        // checked.
        AppStart.idle(1500);
        String log = AppStart.logSince(mark);
        assertTrue(log, log.contains("/cgi-bin/config.cgi {\"len_v_direct\":1}"));
        assertTrue(log, log.contains("\"len_v_direct\":1"));
        // The field follows the gateway's answer, so it confirms the setting was applied and not
        // only sent.
        assertEquals(1, AppStart.gateway(CameraSteps.DID).mLen_V_Direct);
        assertEquals(View.INVISIBLE, view.findViewById(R.id.image_view_mode).getVisibility());
    }
}
