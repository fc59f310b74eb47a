/*
 * Opens the fisheye view mode menu from the live view and picks its second option. That option
 * must be labelled menu_view_mode_4, set the gateway's mViewMode to 5 and close the popup.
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

/** The fisheye view mode menu of the live view. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.videolan.libvlc", shadows = CameraSteps.ShadowLibVLC.class)
public class CameraViewModeTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void viewModeMenuSetsTheFisheyeMode() {
        BltcGatewayViewActivity view = CameraSteps.liveView(CameraSteps.DID);
        view.findViewById(R.id.image_view_mode).performClick();
        AppStart.idle(200);
        // The popup is not part of the activity's view tree, so it is fetched from the
        // application's shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup options = (ViewGroup) popup.getContentView();
        // The option is found by position and confirmed by its content description, so a reordered
        // menu fails here instead of silently setting another mode.
        assertEquals(getString(R.string.menu_view_mode_4), options.getChildAt(1).getContentDescription());
        options.getChildAt(1).performClick();
        AppStart.idle(200);
        // Position, label and stored value differ: item 1 is labelled mode 4 and stores 5, so the
        // mapping is checked directly on the gateway object.
        assertEquals(5, AppStart.gateway(CameraSteps.DID).mViewMode);
        assertFalse(popup.isShowing());
    }

    /**
     * Resolves strings against the application's resources, which are the same ones the activity
     * uses.
     */
    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
