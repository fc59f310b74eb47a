/*
 * Downloads one recording from a camera gateway's list for a given day into the app's folder under
 * Downloads. The first download press finds no folder granted: the app explains in a dialog and
 * starts the system tree picker. The test then hands back a tree URI with persistable read and
 * write grants, as Android would. A second press enters selection mode, ticking a row turns the
 * label to start download, and confirming runs the download until the finish message shows. The
 * saved mp4 must be the only one and byte-equal to the gateway's source file.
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
 * Recordings downloaded to the phone. The first time the app asks for its folder (the
 * system folder picker); its answer is handed back as Android would. Then rows are ticked and
 * downloaded from the gateway into the app folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.videolan.libvlc", shadows = CameraSteps.ShadowLibVLC.class)
public class CameraDownloadTest {
    /**
     * Each test gets its own gateway process with the recordings read below from
     * stubs/gatewaystandin/sdcard.
     */
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void pickedRecordingIsDownloadedIntoTheAppFolder() throws Exception {
        BltcGatewayRecListActivity recs = CameraSteps.recordingsOn(CameraSteps.DID, 2024, 6, 1);
        GatewayItem g = AppStart.gateway(CameraSteps.DID);
        View button = recs.findViewById(R.id.layout_button);
        button.performClick();
        AppStart.idle(300);
        // No folder granted yet: the app explains, then opens the system folder picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bltc_button_positive).performClick();
        // Takes the intent the activity started for a result; it is also the key that
        // receiveResult uses to deliver the answer below.
        android.content.Intent pick = shadowOf(recs).getNextStartedActivityForResult().intent;
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // A tree on primary storage under Download/<app name>, the same folder the test later
        // reads through Environment.
        android.net.Uri tree = android.provider.DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents",
                "primary:Download/" + recs.getString(R.string.app_name));
        android.content.Intent picked = new android.content.Intent().setData(tree).addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION | android.content.Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Delivers RESULT_OK with the picked tree, as the system picker would, to the activity's
        // result handling.
        shadowOf(recs).receiveResult(pick, android.app.Activity.RESULT_OK, picked);
        AppStart.idle(300);

        // With a folder granted, the same button now switches to selection mode, labelled as
        // cancel download until a row is ticked.
        button.performClick();
        AppStart.idle(300);
        TextView label = recs.findViewById(R.id.download_txv);
        assertEquals(recs.getString(R.string.gateway_rec_list_cancel_download), label.getText().toString());
        android.widget.ListView rows = CameraSteps.rows(CameraSteps.recListView(recs, 0));
        rows.getChildAt(0).findViewById(R.id.bltc_item_selected_mark_cbx).performClick();
        AppStart.idle(300);
        assertEquals(recs.getString(R.string.gateway_rec_list_start_download), label.getText().toString());
        button.performClick();
        AppStart.idle(300);
        // Confirms the download prompt, then polls the latest dialog's message for the finish text
        // for up to 10 s.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bltc_button_positive).performClick();
        AppStart.waitUntil(10000, () -> recs.getString(R.string.gateway_rec_list_download_finish).equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bltc_message)).getText().toString()));

        java.io.File folder = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS), recs.getString(R.string.app_name));
        // Only .mp4 files count, and exactly one must be there.
        String[] saved = folder.list((d, n) -> n.endsWith(".mp4"));
        assertEquals(1, saved.length);
        assertTrue(saved[0], saved[0].startsWith(g.mName + "_"));
        // Strips the gateway name and underscore. For a gateway named G, "G_20240601_073015.mp4"
        // leaves "20240601_073015.mp4", and characters 9 to 10 give the hour folder "07".
        String file = saved[0].substring(g.mName.length() + 1);   // 20240601_HHmmss.mp4
        String hourAndFile = file.substring(9, 11) + "/" + file;
        // The source sits under the gateway's schedule folder by year, month, day and hour, so the
        // download must match it byte for byte.
        assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
                "stubs/gatewaystandin/sdcard/" + CameraSteps.DID + "/schedule/2024/06/01/" + hourAndFile)),
                java.nio.file.Files.readAllBytes(new java.io.File(folder, saved[0]).toPath())));
    }
}
