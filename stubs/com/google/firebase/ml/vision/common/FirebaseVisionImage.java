// Stand-in for com.google.firebase:firebase-ml-vision FirebaseVisionImage (not served).
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;

/**
 * An image handed to a detector.
 */
public class FirebaseVisionImage {
    private final Bitmap bitmap;

    private FirebaseVisionImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
        return new FirebaseVisionImage(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
