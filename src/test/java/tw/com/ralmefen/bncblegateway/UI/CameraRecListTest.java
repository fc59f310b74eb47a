/*
 * Picks a day in the recordings screen through CameraSteps.recordingsOn and checks that the
 * full-time page shows that day. The page's first child is the date header, which must read the
 * picked date. The list must hold exactly three rows whose names appear on screen.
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

/** The recordings on the camera's SD card, listed by day. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.videolan.libvlc", shadows = CameraSteps.ShadowLibVLC.class)
public class CameraRecListTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void recordingsOfThePickedDayAreListed() {
        // The month is passed 1-based; recordingsOn subtracts one before setting the picker.
        BltcGatewayRecListActivity recs = CameraSteps.recordingsOn(CameraSteps.DID, 2024, 6, 1);
        // Page 0 is the full-time list; page 1 would be the event recordings.
        BltcGatewayRecListView full = CameraSteps.recListView(recs, 0);
        assertEquals("2024/06/01", ((TextView) full.getChildAt(0)).getText().toString());
        String shown = AppStart.screenText(recs);
        // screenText gathers the whole window's text, so this proves the names are shown; the row
        // count below proves nothing else was listed.
        assertTrue(shown, shown.contains("090000") && shown.contains("093000") && shown.contains("140000"));
        assertEquals(3, CameraSteps.rows(full).getCount());
    }
}
