/*
 * Two static overloads set an ImageView's picture, one from a Bitmap and one from a resource id.
 */
package tw.com.ralmefen.bncblegateway;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageViewArreAdapter {
    public static void setSrc(ImageView view, Bitmap bitmap) {
        view.setImageBitmap(bitmap);
    }
    public static void setSrc(ImageView view, int resID) {
        view.setImageResource(resID);
    }
}
