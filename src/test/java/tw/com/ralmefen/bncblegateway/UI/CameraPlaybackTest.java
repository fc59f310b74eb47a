/*
 * Picks a fixed day in the recordings list, taps its first full-time recording and follows the
 * intent into the playback screen. The first test matches the shown file name and path against the
 * intent extras. It then downloads the player's URL over HTTP and compares the bytes with the same
 * file under stubs/gatewaystandin for that DID; pressing back must finish with RESULT_OK. The
 * second test checks that a player finishing without a result also closes the list.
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

/** A recording tapped in the list plays in the playback screen, up to the call into libvlc. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.videolan.libvlc", shadows = CameraSteps.ShadowLibVLC.class)
public class CameraPlaybackTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void tappedRecordingOpensThePlayerOnItsFileAndBackReturns() throws Exception {
        BltcGatewayRecListActivity recs = CameraSteps.recordingsOn(CameraSteps.DID, 2024, 6, 1);
        android.widget.ListView rows = CameraSteps.rows(CameraSteps.recListView(recs, 0));
        rows.getChildAt(0).findViewById(R.id.layout_rec_file).performClick();
        // Peeking leaves the started intent in place, so its extras can be read here while
        // AppStart.next brings up the playback screen.
        android.content.Intent started = shadowOf(recs).peekNextStartedActivity();
        BltcPlaybackVideoActivity play = (BltcPlaybackVideoActivity) AppStart.next(recs);
        String file = started.getStringExtra("FILENAME");
        assertEquals(file, ((TextView) play.findViewById(R.id.file_name)).getText().toString());
        // The path must be the picked day's folder, then a two-digit hour folder, then the file
        // name, for example /sdcard/schedule/2024/06/01/09/ followed by the name.
        assertTrue(started.getStringExtra("FILEPATH"), started.getStringExtra("FILEPATH").matches("/sdcard/schedule/2024/06/01/\\d\\d/" + file));
        // The URL handed to the player serves that recording through the P2P tunnel, with the media login.
        java.lang.reflect.Field f = tw.com.ralmefen.bncblegateway.Fragment.BltcVideoFragment.class.getDeclaredField("stream_url");
        f.setAccessible(true);
        // This field is static, hence get(null); the live view's stream_url is read from a
        // fragment instance instead.
        java.net.URL url = new java.net.URL((String) f.get(null));
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) url.openConnection();
        // URL.openConnection does not send the URL's user info, so it is URL-decoded and sent as a
        // Basic header by hand; percent-encoded characters would otherwise go out literally.
        http.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(
                java.net.URLDecoder.decode(url.getUserInfo(), "UTF-8").getBytes("UTF-8")));
        byte[] served = http.getInputStream().readAllBytes();
        // Stripping the leading /sdcard maps the device path onto the per-DID copy under
        // stubs/gatewaystandin/sdcard, so a byte-for-byte match shows that exact file was served.
        assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
                "stubs/gatewaystandin/sdcard/" + CameraSteps.DID + started.getStringExtra("FILEPATH").substring("/sdcard".length()))), served));
        play.findViewById(R.id.image_back).performClick();
        AppStart.idle(300);
        assertTrue(play.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(play).getResultCode());
    }

    @Test
    public void aPlayerThatEndsCancelledClosesTheList() {
        BltcGatewayRecListActivity recs = CameraSteps.recordingsOn(CameraSteps.DID, 2024, 6, 1);
        CameraSteps.rows(CameraSteps.recListView(recs, 0)).getChildAt(0).findViewById(R.id.layout_rec_file).performClick();
        BltcPlaybackVideoActivity play = (BltcPlaybackVideoActivity) AppStart.next(recs);
        // finish without setResult leaves the result code at RESULT_CANCELED, the case in which
        // the list must close.
        play.finish();
        // Hands play's result back to recs, as onActivityResult would on a device.
        AppStart.deliverResult(play, recs);
        assertTrue(recs.isFinishing());
    }
}
