package tw.com.ralmefen.bncblegateway.httpDigest;

import android.graphics.Bitmap;

/**
 * Results of the gateway's web API requests. Fail gets the json or url that was sent.
 */
public interface OnWebAPIDigestCallBack {
    void GetCallBack(String result);

    void PostCallBack(String result);

    void PostCallBack(String result, String newPassword);

    void GetSnapshot(Bitmap result);

    void GetRecPhoto(String fileName, Bitmap result);

    void Fail(String result);
}
