package tw.com.ralmefen.bncblegateway.View;

import android.graphics.Bitmap;

/**
 * Reports from a video view: succeed when its surface is ready for the player, failed when it
 * cannot be used, and getBitmap with a frame asked for by a screenshot.
 */
public interface BltcGLSFInitCallBack {
    void succeed();

    void failed();

    void getBitmap(Bitmap bitmap);
}
