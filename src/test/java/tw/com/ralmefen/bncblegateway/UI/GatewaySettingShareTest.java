/*
 * Exercises the gateway share screen with native graphics, so the QR bitmap is actually rendered
 * and can be decoded. shareScreen goes from Home through the settings' share icon and waits until
 * the QR view holds a BitmapDrawable; both tests start from it. One test decodes the picture,
 * saves it and finds the file in a Download subfolder named after the app. The other blocks that
 * subfolder's path with a plain file and expects no path to reach the media scanner.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder;
import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/** Share a gateway as a QR picture and save it to the phone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GatewaySettingShareTest {
    @Rule public StandIn standIn = new StandIn();

    /** The gateway's settings, its share icon: the share screen, once its QR picture is drawn. */
    private static Activity shareScreen() {
        BltcGatewaySettingActivity setting = GatewaySettingSteps.settings("EBGW-000101-LBNVX");
        setting.findViewById(R.id.image_share).performClick();
        Activity share = AppStart.next(setting);
        ImageView qr = share.findViewById(R.id.image_share_qrcode);
        // The QR image is filled in after the screen starts, so this wait is what makes the
        // BitmapDrawable cast in the callers hold.
        AppStart.waitUntil(5000, () -> qr.getDrawable() instanceof BitmapDrawable);
        return share;
    }

    @Test
    public void theSharedPictureHoldsTheGatewayAndIsSaved() {
        Activity share = shareScreen();
        ImageView qr = share.findViewById(R.id.image_share_qrcode);
        Bitmap picture = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // The decoded text must match exactly, and it ends with the device id that was passed to
        // settings.
        assertEquals("Gateway//68ec62a10101/1/0/EBGW-000101-LBNVX", QRCodeDecoder.syncDecodeQRCode(picture));

        // A phone's shared storage is mounted and has its Download folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The Download folder is created first, because the save writes into a subfolder named
        // after the app, and the test reads that subfolder back.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        share.findViewById(R.id.save_image_btn).performClick();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), share.getString(R.string.app_name));
        File[] saved = folder.listFiles();
        // Exactly one non-empty file whose name starts with GW_10101_ must land in the subfolder.
        // listFiles gives null if the folder was never made, and the first clause catches that.
        assertTrue(saved != null && saved.length == 1 && saved[0].getName().startsWith("GW_10101_") && saved[0].length() > 0);
    }

    @Test
    public void aPictureThatCannotBeWrittenIsNotReportedAsSaved() throws Exception {
        Activity share = shareScreen();
        // Shared storage is mounted, but a file already has the name the album folder needs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // createNewFile returns true only if the name was free, so this confirms that a plain file
        // now sits where the album folder would go.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), share.getString(R.string.app_name)).createNewFile());
        share.findViewById(R.id.save_image_btn).performClick();
        AppStart.idle(300);
        // An empty list of scanned paths means the picture was never announced to the media
        // scanner as saved.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }
}
