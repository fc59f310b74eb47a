// Stand-in for com.google.firebase:firebase-ml-vision FirebaseVisionBarcodeDetectorOptions (not served).
package com.google.firebase.ml.vision.barcode;

/**
 * Which barcode formats a detector looks for.
 */
public class FirebaseVisionBarcodeDetectorOptions {
    /**
     * Nothing here reads these formats, whereas the library's detector looks only for the formats
     * chosen.
     */
    private final int formats;

    private FirebaseVisionBarcodeDetectorOptions(int formats) {
        this.formats = formats;
    }

    public static class Builder {
        private int formats = 0;

        public Builder() {
        }

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (int more : moreFormats) {
                formats |= more;
            }
            return this;
        }

        public FirebaseVisionBarcodeDetectorOptions build() {
            return new FirebaseVisionBarcodeDetectorOptions(formats);
        }
    }
}
