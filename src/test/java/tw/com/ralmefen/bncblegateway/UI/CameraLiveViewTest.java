/*
 * Drives Home to the camera's live view through the CameraSteps helpers and checks what the app
 * hands its player, stopping before libvlc's native playback. The screen title must match the
 * seeded gateway's name, and the player's login and stream URL must match that gateway. The test
 * then opens a plain socket to the tunnel's RTSP port. The log written since the mark must show
 * that connection and the gateway time query.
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

/** The camera's live view from the Home row, up to the call into libvlc. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.videolan.libvlc", shadows = CameraSteps.ShadowLibVLC.class)
public class CameraLiveViewTest {
    /**
     * JUnit applies this rule around each test method.
     */
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void liveViewPlaysTheGatewaysRtspStreamAndAsksItsTime() throws Exception {
        // Taken before the live view opens, so logSince also covers the time query the screen
        // sends when it starts.
        long mark = AppStart.logMark();
        BltcGatewayViewActivity view = CameraSteps.liveView(CameraSteps.DID);
        GatewayItem g = AppStart.gateway(CameraSteps.DID);
        assertEquals(g.mName, ((TextView) view.findViewById(R.id.gateway_name)).getText().toString());
        // The player is made for this gateway: its RTSP login, and the stream on the tunnel's local port.
        assertEquals(g.getUserName(), tw.com.ralmefen.bncblegateway.Util.VLCOptions.username);
        assertEquals("lamppass", tw.com.ralmefen.bncblegateway.Util.VLCOptions.password);
        // stream_url is private, so it is read by reflection; if the field is renamed,
        // getDeclaredField throws NoSuchFieldException and the test errors instead of failing an
        // assertion.
        java.lang.reflect.Field url = tw.com.ralmefen.bncblegateway.Fragment.BltcFisheyeFragment.class.getDeclaredField("stream_url");
        url.setAccessible(true);
        assertEquals("rtsp://127.0.0.1:" + g.mRTSPPort + "/profile1", url.get(tw.com.ralmefen.bncblegateway.Fragment.BltcFisheyeFragment.getInstance()));
        // libvlc makes no connection in the JVM, so the test connects itself to prove the port
        // listens; the constructor throws if nothing accepts.
        new java.net.Socket("127.0.0.1", g.mRTSPPort).close();
        // Gives the logging side a second to record the accepted connection before the log is
        // read.
        AppStart.idle(1000);
        String log = AppStart.logSince(mark);
        assertTrue(log, log.contains("rtsp: connection accepted"));
        assertTrue(log, log.contains("/cgi-bin/time.cgi {\"command\":\"getParam\"}"));
    }
}
