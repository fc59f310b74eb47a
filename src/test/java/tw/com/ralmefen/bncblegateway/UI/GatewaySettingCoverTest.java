/*
 * Opens the detail page of camera lamp EBGW-000202-QWERT from row 0 of its settings list and sets
 * its picture twice. The capture path must write the cache file named after the gateway's MAC and
 * set mSelectPicture to 1. The album path is fed a solid blue JPEG through a faked
 * ACTION_GET_CONTENT result; it must rewrite that file and set mSelectPicture to 0. Backing out to
 * Home then checks that the row's image is the blue one.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/**
 * The gateway's picture, captured from the camera lamp or picked from
 * the phone, shows on the gateway's Home row.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GatewaySettingCoverTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void captureThenAlbumKeepThePictureWhereHomeReadsIt() throws Exception {
        BltcGatewaySettingActivity setting = GatewaySettingSteps.settings("EBGW-000202-QWERT");
        GatewaySettingSteps.clickItem(setting, R.id.gateway_setting_list, 0);
        Activity detail = AppStart.next(setting);
        AppStart.idle(1000);
        // The file name is the MAC, 68ec62a20202, plus .jpg, in the detail page's cache directory;
        // both paths write this file.
        File cover = new File(detail.getCacheDir(), "68ec62a20202.jpg");

        detail.findViewById(R.id.select_capture).performClick();
        AppStart.waitUntil(8000, () -> cover.length() > 0);
        assertEquals(1, GatewaySettingSteps.gateway().mSelectPicture);
        // Deleting the captured file makes the later length check prove that the album path wrote
        // it again.
        cover.delete();

        detail.findViewById(R.id.select_album).performClick();
        Activity album = AppStart.next(detail);
        assertTrue(album instanceof BltcAlbumNewActivity);
        // The album page starts the system picker for a result; the test takes that request and
        // answers it itself.
        Intent pick = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(album.getFilesDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Answering with the same request intent delivers the file Uri the way the picker would.
        shadowOf(album).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        album.findViewById(R.id.button_raduis_left).performClick();
        assertTrue(album.isFinishing());
        assertTrue(cover.length() > 0);
        assertEquals(0, GatewaySettingSteps.gateway().mSelectPicture);

        AppStart.backTo(detail).findViewById(R.id.image_back).performClick();
        setting.findViewById(R.id.image_back).performClick();
        Activity home = AppStart.backTo(BltcHomeActivity.get_BltcHomeActivityInstance());
        // Pixel (24, 24) lies inside the image. Blue above 200 with red below 50 means the row
        // shows the blue album photo.
        int shown = ((BitmapDrawable) ((ImageView) HomeSteps.row(home, R.id.image_gateway_view)).getDrawable()).getBitmap().getPixel(24, 24);
        assertTrue(Color.blue(shown) > 200 && Color.red(shown) < 50);
    }
}
