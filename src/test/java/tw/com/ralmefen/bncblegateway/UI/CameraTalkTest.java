/*
 * Holds the live view's mic button by sending raw touch events and waits for the talk icon to show
 * the connected state. It keeps talking for 1.5 s, then releases the button. Finally it reads from
 * the log the byte counts reported by the gateway's voice port.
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

/** Push-to-talk streams the alert and then G711 microphone audio to the gateway's voice port. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.videolan.libvlc", shadows = CameraSteps.ShadowLibVLC.class)
public class CameraTalkTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void holdingTheMicStreamsAudioToTheGateway() {
        BltcGatewayViewActivity view = CameraSteps.liveView(CameraSteps.DID);
        // Marked after the live view opens, so only voice traffic from this press is counted.
        long mark = AppStart.logMark();
        View mic = view.findViewById(R.id.image_mic);
        // A touch-down, not a click: the button acts on press and on release, so performClick
        // would not hold talk open.
        mic.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        android.widget.ImageView talk = view.findViewById(R.id.icon_mic);
        assertEquals(View.VISIBLE, talk.getVisibility());
        // Waits up to 5 s for the icon_mic_ok drawable, which shows the voice link is up.
        AppStart.waitUntil(5000, () -> shadowOf(talk.getDrawable()).getCreatedFromResId() == R.drawable.icon_mic_ok);
        AppStart.idle(1500);
        mic.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        AppStart.idle(1500);
        assertEquals(View.INVISIBLE, talk.getVisibility());
        String log = AppStart.logSince(mark);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("voice: (\\d+) bytes received").matcher(log);
        long bytes = 0;
        while (m.find()) bytes = Long.parseLong(m.group(1));
        // G711 sends one byte per sample at 8000 samples a second, so 8000 bytes is one second of
        // audio, and 1.5 s of talking should exceed it.
        assertTrue(log, bytes > 8000);
    }
}
