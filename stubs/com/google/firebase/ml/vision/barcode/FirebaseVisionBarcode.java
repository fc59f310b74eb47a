// Stand-in for com.google.firebase:firebase-ml-vision FirebaseVisionBarcode (not served).
package com.google.firebase.ml.vision.barcode;

/**
 * One barcode found in an image.
 */
public class FirebaseVisionBarcode {
    public static final int FORMAT_QR_CODE = 256;

    /**
     * Value type of a barcode holding plain text.
     */
    public static final int TEXT = 7;

    private final String rawValue;

    FirebaseVisionBarcode(String rawValue) {
        this.rawValue = rawValue;
    }

    /**
     * Only QR codes are read, and their content is returned as text.
     */
    public int getValueType() {
        return TEXT;
    }

    public String getRawValue() {
        return rawValue;
    }
}
