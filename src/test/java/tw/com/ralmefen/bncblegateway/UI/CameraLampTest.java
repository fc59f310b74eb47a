/*
 * Drives the camera lamp, node 255, from the live view. In the first test the lamp starts on and
 * the power button turns it off. Dragging the brightness bar while it is off must turn it back on,
 * after which the power button toggles it off and on again. In the second test the gateway is put
 * in pair mode directly. A tap on the lamp button must then show the pair-mode alert, and its
 * positive button must send pairStop and end pair mode.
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

/** The lamp panel of the live view switches and dims the camera lamp (mesh id 255). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.videolan.libvlc", shadows = CameraSteps.ShadowLibVLC.class)
public class CameraLampTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void lampPanelSwitchesTheCameraLamp() {
        BltcGatewayViewActivity view = CameraSteps.liveView(CameraSteps.DID);
        GatewayItem g = AppStart.gateway(CameraSteps.DID);
        // The lamp is expected to be on at the start, so the first power tap turns it off.
        assertTrue(g.socketConnect.getNodeItem(255).isPowerOn);
        view.findViewById(R.id.image_light).performClick();
        AppStart.idle(300);
        // The lamp button opens the floating panel that holds the power button and brightness bar.
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_float_view).getVisibility());
        view.findViewById(R.id.light_power).performClick();
        AppStart.waitUntil(5000, () -> !g.socketConnect.getNodeItem(255).isPowerOn);
        // Dragged while off: the lamp comes on, and the value sent on touch (the bar's 4 %) leaves it on.
        tw.com.ralmefen.bncblegateway.LightSteps.drag(view.findViewById(R.id.seek_bar_brightness), 11);
        // Gives the commands sent on touch, move and release time to reach the gateway and come
        // back before the state is checked.
        AppStart.idle(2500);
        assertTrue(g.socketConnect.getNodeItem(255).isPowerOn);
        // Two more taps prove the power button still toggles both ways after the drag.
        view.findViewById(R.id.light_power).performClick();
        AppStart.waitUntil(5000, () -> !g.socketConnect.getNodeItem(255).isPowerOn);
        view.findViewById(R.id.light_power).performClick();
        AppStart.waitUntil(5000, () -> g.socketConnect.getNodeItem(255).isPowerOn);
    }

    @Test
    public void inPairModeTheLampButtonOffersToLeaveItAndLeaves() {
        BltcGatewayViewActivity view = CameraSteps.liveView(CameraSteps.DID);
        GatewayItem g = AppStart.gateway(CameraSteps.DID);
        // Pair mode is entered on the connection directly, not through the UI, and the wait lets
        // the gateway's answer set the flag.
        g.socketConnect.enterPairMode(0);
        AppStart.waitUntil(5000, () -> g.mIsPairMode);
        long mark = AppStart.logMark();
        view.findViewById(R.id.image_light).performClick();
        AppStart.idle(300);
        // The alert names the gateway through the string's format argument.
        assertEquals(view.getString(R.string.ebee_alert_in_pair_mode, g.mName), HomeSteps.dialogMessage());
        HomeSteps.clickInDialog(R.id.dialog_bltc_button_positive);
        // Accepting the alert must send pairStop, and the flag must then clear from the gateway's
        // answer.
        AppStart.waitLog(mark, "{'c':'pairStop'}", 3000);
        AppStart.waitUntil(5000, () -> !g.mIsPairMode);
    }
}
