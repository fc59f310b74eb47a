/*
 * Opens the live view and presses the snapshot button. With the player never playing, the latest
 * toast after 300 ms must be the take-photo error string.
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
 * The snapshot button. libvlc's player never plays here (its native part is absent), so the
 * app takes its "not playing" path: no picture, and the error toast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.videolan.libvlc", shadows = CameraSteps.ShadowLibVLC.class)
public class CameraSnapshotTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void snapshotWithoutAPlayingStreamSaysItCannot() {
        BltcGatewayViewActivity view = CameraSteps.liveView(CameraSteps.DID);
        // Pressed as soon as liveView returns; no stream ever starts, so a longer wait would not
        // change the outcome.
        view.findViewById(R.id.image_camera).performClick();
        AppStart.idle(300);
        // Compared with the app's own string resource, so the check holds in whatever locale
        // Robolectric runs with.
        assertEquals(view.getString(R.string.gateway_rtsp_take_photo_error), ShadowToast.getTextOfLatestToast());
    }
}
