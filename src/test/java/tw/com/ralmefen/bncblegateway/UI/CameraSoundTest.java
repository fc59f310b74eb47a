/*
 * Presses the live view's sound button twice and identifies the icon after each press by the
 * drawable resource it was created from. The first press must show the on icon and the second the
 * off icon, so the screen starts with sound off.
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

/** The camera sound button turns the stream's sound on and off. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.videolan.libvlc", shadows = CameraSteps.ShadowLibVLC.class)
public class CameraSoundTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void soundButtonToggles() {
        BltcGatewayViewActivity view = CameraSteps.liveView(CameraSteps.DID);
        android.widget.ImageView sound = view.findViewById(R.id.image_sound);
        sound.performClick();
        AppStart.idle(300);
        // getCreatedFromResId gives the drawable's source resource id, which a Drawable does not
        // expose on its own.
        assertEquals(R.drawable.icon_voice_on, shadowOf(sound.getDrawable()).getCreatedFromResId());
        sound.performClick();
        AppStart.idle(300);
        // The second press must return to the off icon; a button that only ever turns sound on
        // would fail here.
        assertEquals(R.drawable.icon_voice_off_n, shadowOf(sound.getDrawable()).getCreatedFromResId());
    }
}
