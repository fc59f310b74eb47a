// Stand-in for com.google.firebase:firebase-ml-vision FirebaseVisionBarcodeDetector (not served); decodes with zxing core.
package com.google.firebase.ml.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds every QR code in an image on a worker thread. The task succeeds with the codes found (an
 * empty list when there are none); its listeners run on the main thread.
 */
public class FirebaseVisionBarcodeDetector implements Closeable {
    private static final ExecutorService DETECTOR_THREAD = Executors.newSingleThreadExecutor();

    public FirebaseVisionBarcodeDetector() {
    }

    public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        final TaskCompletionSource<List<FirebaseVisionBarcode>> source = new TaskCompletionSource<>();
        final Bitmap bitmap = image.getBitmap();
        DETECTOR_THREAD.execute(() -> {
            try {
                source.setResult(detect(bitmap));
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    private static List<FirebaseVisionBarcode> detect(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        List<FirebaseVisionBarcode> barcodes = new ArrayList<>();
        try {
            // Only QR codes are read here, whatever formats the options name, whereas the
            // library's detector also finds many other 1D and 2D formats.
            for (Result result : new QRCodeMultiReader().decodeMultiple(binaryBitmap, hints)) {
                barcodes.add(new FirebaseVisionBarcode(result.getText()));
            }
        } catch (NotFoundException e) {
            // No code in this image.
        }
        return barcodes;
    }

    /**
     * Releases nothing here, and the shared worker thread keeps running, whereas the library's
     * close frees the detector's resources.
     */
    @Override
    public void close() throws IOException {
    }
}
