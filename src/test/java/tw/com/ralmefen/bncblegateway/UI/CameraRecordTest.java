/*
 * Runs the live view's record button through two start-and-stop cycles. A start and stop 300 ms
 * apart must show the start toast and then a BltcDialogMessage. After that dialog is dismissed, a
 * clip held for 5.5 s is stopped and must reach FFmpeg, whose last run has to return 1 with a
 * stream-copy command, and no stop toast may follow.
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
 * Recording a clip. Under 5 s the app says the clip is too short; a longer one is handed to
 * the ffmpeg stand-in, which converts nothing (non-zero return code): no clip is saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.videolan.libvlc", shadows = CameraSteps.ShadowLibVLC.class)
public class CameraRecordTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void shortClipIsRefusedAndLongerClipFailsAtTheConversion() {
        BltcGatewayViewActivity view = CameraSteps.liveView(CameraSteps.DID);
        View record = view.findViewById(R.id.image_video);
        // The same view starts recording on one press and stops it on the next.
        record.performClick();
        AppStart.idle(300);
        assertEquals(view.getString(R.string.gateway_rtsp_record_start), ShadowToast.getTextOfLatestToast());
        record.performClick();
        AppStart.idle(300);
        // On failure, the message carries the screen text and the dialog so the cause can be read.
        assertTrue(AppStart.screenText(view) + ShadowDialog.getLatestDialog(),
                ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog() instanceof BltcDialogMessage);
        // Dismissed so the dialog does not sit over the button during the second recording.
        ShadowDialog.getLatestDialog().dismiss();

        record.performClick();
        // 5.5 s clears the 5 s minimum with room for scheduling delays.
        AppStart.idle(5500);
        record.performClick();
        AppStart.idle(2000);
        // A return code of 1 means the conversion ran and failed, so the app must not report a
        // saved clip.
        assertEquals(1, com.arthenica.mobileffmpeg.FFmpeg.getLastReturnCode());
        assertTrue(com.arthenica.mobileffmpeg.FFmpeg.getLastCommandOutput().contains("-vcodec copy"));
        // Whatever message appears instead, it must not be the stop toast that tells the user the
        // clip was saved.
        assertFalse(view.getString(R.string.gateway_rtsp_record_stop).equals(ShadowToast.getTextOfLatestToast()));
    }
}
