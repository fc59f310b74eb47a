/*
 * Scans QR codes from the back camera's live preview and returns a matching code to the caller as
 * a list of its slash-separated parts. The surface callbacks open the camera, start the preview
 * with a per-frame callback and a repeating autofocus, and release the camera when the surface
 * goes away. Each preview frame is converted to JPEG, decoded to a bitmap, rotated 90 degrees and
 * handed to rotateMyBitmap. rotateMyBitmap uses the Firebase barcode detector when Google Play
 * services are available, and otherwise runs a ZXing decoder on an AsyncTask. The static
 * openCamera flag gates the pipeline: frames, detector results and decoder results are ignored
 * while it is false. A value is accepted only if it contains "CMLamp III" or "Gateway", and the
 * activity then finishes with RESULT_OK and a "QRCODE" string list extra; back and camera errors
 * finish with RESULT_CANCELED.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.CheckGooglePlayService;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcQRCodeScanActivity extends AppCompatActivity implements View.OnClickListener  {
    private ImageView imgBack;

    /**
     * True when Google Play services are unavailable; it selects the ZXing path instead of
     * Firebase for the life of the activity and decides which cleanup runs in surfaceDestroyed and
     * onDestroy.
     */
    private boolean googleNone;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private int retry;
    /**
     * Static, so it is shared by every instance; onCreate resets it so that a value left by an
     * earlier instance cannot let frames through before this instance's camera is open.
     */
    private static boolean openCamera = false;
    /**
     * Holds the latest rotated frame; rotateMyBitmap drops the previous one before storing the
     * next, and the ZXing task reads this field when it runs.
     */
    private Bitmap nbmp2;

    /**
     * Created in onCreate, so it posts to the main thread; camera release, the autofocus loop and
     * result delivery are all queued through it.
     */
    private Handler handler;

    private FirebaseVisionBarcodeDetector detector;
    /**
     * image and result track the frame and detection task in flight on the Firebase path; clearing
     * them lets the previous frame be collected.
     */
    private FirebaseVisionImage image;
    private Task<List<FirebaseVisionBarcode>> result;
    private BltcDialogMessage bltcDialogMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_qrcode_scan);
        // The Firebase path is chosen only when Play services report available; if building the
        // detector throws, detector stays null here, but rotateMyBitmap fetches a detector for
        // every frame anyway.
        googleNone = !CheckGooglePlayService.checkGooglePlayServicesAvailable();
        if (!googleNone) {
            try {
                FirebaseVisionBarcodeDetectorOptions options = new FirebaseVisionBarcodeDetectorOptions.Builder()
                        .setBarcodeFormats(FirebaseVisionBarcode.FORMAT_QR_CODE)
                        .build();
                detector = FirebaseVision.getInstance().getVisionBarcodeDetector();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        ShowMessenge.DbgLog(getClass().getSimpleName(),"googleNone: " + googleNone);
        bltcDialogMessage = new BltcDialogMessage(BltcQRCodeScanActivity.this);
        handler = new Handler();
        openCamera = false;
        imgBack = (ImageView) findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);
        surfaceView = (SurfaceView) findViewById(R.id.camera_view);
        surfaceHolder = surfaceView.getHolder();
        // The surface lifecycle drives the camera: surfaceCreated opens it, surfaceChanged starts
        // preview and scanning, and surfaceDestroyed tears both down.
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

                ShowMessenge.DbgLog(getClass().getSimpleName(),"surfaceDestroyed");
                // Cleared first, so any frame or detector result that arrives while the posted
                // release is still pending is ignored.
                openCamera = false;
                if(!googleNone) {
                    // Release is posted so it runs after work already queued on the main thread;
                    // the autofocus runnable is removed before release so the loop stops
                    // rescheduling itself.
                    handler.post(() -> {
                        try {
                            if (camera != null) {
                                handler.removeCallbacks(autoFocus);
                                camera.stopPreview();
                                camera.release();
                                camera = null;
                            }

                            if (result != null) {
                                result = null;
                                nbmp2 = null;
                                image = null;
                                System.gc();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }else {
                    handler.post(() -> {
                        try {
                            if (nbmp2 != null) {
                                nbmp2 = null;
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "nbmp2 = null");
                            }
                            if (camera != null) {
                                handler.removeCallbacks(autoFocus);
                                // Autofocus is cancelled and the preview callback detached before
                                // the preview stops, so no new frame reaches the frame handler
                                // once release begins.
                                camera.cancelAutoFocus();
                                camera.setPreviewCallback(null);
                                camera.stopPreview();
                                camera.lock();
                                synchronized(this) {
                                    camera.release();
                                    camera = null;
                                }
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "camera release");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                ShowMessenge.DbgLog(getClass().getSimpleName(),"surfaceCreated");
                try {
                    // Only the back-facing camera is used; open throws RuntimeException when the
                    // camera cannot be connected, which shows the error dialog and leaves
                    // openCamera false so surfaceChanged does nothing.
                    camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    camera = null;
                    openCamera = false;
                    showCameraError();
                    return;
                }
                openCamera = true;
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                ShowMessenge.DbgLog(getClass().getSimpleName(),"surfaceChanged");
                try {
                    if(openCamera && camera != null) {
                        // The 90 degree rotation affects only the on-screen preview; frame data
                        // still arrives unrotated, which is why rotateMyBitmap turns each frame by
                        // 90 degrees.
                        camera.setDisplayOrientation(90);
                        camera.setPreviewDisplay(surfaceHolder);
                        camera.startPreview();
                        // Clears any earlier callback before getPreViewImage installs the frame
                        // handler.
                        camera.setPreviewCallback(null);
                        getPreViewImage();
                        // Starts the autofocus loop once the preview is running.
                        handler.post(autoFocus);
                    }
                } catch (IOException e) {
                    openCamera = false;
                    showCameraError();
                    e.printStackTrace();
                }
            }
        });

        // Self-rescheduling runnable: it requests autofocus only when a camera is held and
        // openCamera is true, but it posts itself again every 2000 ms in either case, until
        // surfaceDestroyed removes it.
        autoFocus = new Runnable() {
            @Override
            public void run() {
                if(camera != null && openCamera) {
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "onAutoFocus");
                            if (openCamera) {
                            }
                        }
                    });
                }
                handler.postDelayed(autoFocus, 2000);
            }
        };
    }
    private Runnable autoFocus;

    @Override
    protected void onPause() {
        super.onPause();
        ShowMessenge.DbgLog(getClass().getSimpleName(),"onPause");
        // Stops frame and result handling without releasing the camera; release is left to
        // surfaceDestroyed.
        openCamera = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables scanning only if the camera survived the pause; if the surface was destroyed,
        // camera is null and surfaceCreated sets the flag again after reopening.
        if (camera != null && !isFinishing()) {
            openCamera = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ShowMessenge.DbgLog(getClass().getSimpleName(),"onStop");
    }

    @Override
    protected void onDestroy() {
        ShowMessenge.DbgLog(getClass().getSimpleName(),"onDestroy");
        // Cleanup is posted so it runs after pending main-thread work; on the Firebase path the
        // detector is also closed.
        if(!googleNone) {
            handler.post(() -> {
                try {
                    if (result != null) {
                        result = null;
                        nbmp2 = null;
                        image = null;
                        System.gc();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            try{
                if(detector!= null)
                    detector.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            handler.post(() -> {
                try {
                    if (nbmp2 != null) {
                        nbmp2 = null;
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "nbmp2 = null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.image_back:
                // Clearing the flag and detaching the preview callback stop frame processing
                // before the activity finishes.
                openCamera = false;
                if(camera != null) {
                    camera.setPreviewCallback(null);
                    if(!googleNone && result != null) {
                        result.addOnSuccessListener(null);
                    }
                }
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            openCamera = false;
            if(camera != null) {
                camera.setPreviewCallback(null);
                if(!googleNone && result != null) {
                    result.addOnSuccessListener(null);
                }
            }
            setResult(RESULT_CANCELED);
            finish();
            // Returns false after finishing, so the key is reported as not consumed.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 取得即時影像
    private void getPreViewImage() {
        // Camera callbacks run on the thread that opened the camera, which is the main thread here
        // because surfaceCreated opened it.
        camera.setPreviewCallback(new Camera.PreviewCallback() {

            public void onPreviewFrame(byte[] data, Camera camera) {
                try {

                    if(openCamera) {
                        // Frames are NV21 at the current preview size; compressing to JPEG at
                        // quality 80 and decoding it back gives the detectors an ordinary Bitmap,
                        // e.g. a 1280x720 preview becomes a 1280x720 bitmap that rotateMyBitmap
                        // turns into 720x1280.
                        Camera.Size previewSize = camera.getParameters().getPreviewSize();// 取得 preview size
                        YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21,
                                previewSize.width, previewSize.height, null);
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "onPreviewFrame");
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        yuvimage.compressToJpeg(new Rect(0, 0, previewSize.width,
                                previewSize.height), 80, baos);
                        byte[] rawImage = baos.toByteArray();
                        Bitmap bitmap = BitmapFactory.decodeByteArray(rawImage, 0,
                                rawImage.length);// 藉由圖檔的Byte[]，轉換成bitmap
                        rotateMyBitmap(bitmap);
                        // rotateMyBitmap keeps its own rotated copy, so the unrotated source can
                        // be recycled right after the call.
                        bitmap.recycle();

                        System.gc();
                        baos.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 進行圖片旋轉
    public void rotateMyBitmap(final Bitmap bmp) {
        // Drops the references to the previous frame, its Firebase image and its task, so only the
        // newest frame is held.
        if(nbmp2 != null){
            nbmp2 = null;
            System.gc();
        }
        if(image != null){
            image = null;
            System.gc();
        }
        if(result != null){
            result = null;
            System.gc();
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(90);// 旋轉90度
        Bitmap nbmp1 = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                bmp.getHeight(), matrix, true);
        nbmp2 = nbmp1;
        if(!googleNone) {
            image = FirebaseVisionImage.fromBitmap(nbmp2);
            // A detector is fetched for every frame and replaces the one created in onCreate.
            detector = FirebaseVision.getInstance().getVisionBarcodeDetector();
            result = detector.detectInImage(image)
                    .addOnSuccessListener(new OnSuccessListener<List<FirebaseVisionBarcode>>() {
                        @Override
                        public void onSuccess(List<FirebaseVisionBarcode> barcodes) {
                            // Results that arrive after the flag is cleared are ignored, so a late
                            // frame does not deliver a second result.
                            if (openCamera) {
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "onSuccess");
                                String displayValue = "";
                                int item = 0;
                                // Task completed successfully
                                for (FirebaseVisionBarcode barcode : barcodes) {
                                    int valueType = barcode.getValueType();
                                    switch (valueType) {
                                        case FirebaseVisionBarcode.TEXT:
                                            String rawValue = barcode.getRawValue();
                                            ShowMessenge.DbgLog(getClass().getSimpleName(), "rawValue: " + rawValue);
                                            if (rawValue.contains("CMLamp III") || rawValue.contains("Gateway")) {
                                                item++;
                                                displayValue = rawValue;
                                            }
                                            break;
                                    }
                                }
                                // Accepts a frame only when it holds exactly one match; zero
                                // matches or two or more leave scanning running. The value is
                                // split on "/", e.g. "Gateway/A1/B2" becomes ["Gateway", "A1",
                                // "B2"] in the "QRCODE" extra.
                                if(item == 1){
                                    openCamera = false;
                                    if(camera != null)
                                        camera.setPreviewCallback(null);
                                    final String qrcodeValue = displayValue;
                                    handler.post(() -> {
                                        List<String> list = Arrays.asList(qrcodeValue.split("/"));
                                        ArrayList<String> qrcode = new ArrayList<String>();
                                        qrcode.addAll(list);
                                        Intent intent = new Intent();
                                        intent.putStringArrayListExtra("QRCODE", qrcode);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    });
                                }
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {

                        }
                    });
        }else{
            // On the ZXing path a decode task starts only while scanning is on; it decodes nbmp2
            // off the main thread and hands non-empty text to scanSucceed.
            if(openCamera) {
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... voids) {
                        return QRCodeDecoder.syncDecodeQRCode(nbmp2);
                    }

                    @Override
                    protected void onPostExecute(final String result) {
                        // Checked again on the main thread because scanning may have stopped while
                        // the decode ran.
                        if (openCamera) {
                            if (TextUtils.isEmpty(result)) {
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "result: empty");
                            } else {
                                handler.post(() -> {
                                    scanSucceed(result);
                                });
                            }
                        }
                    }
                }.execute();
            }
        }
    }

    /**
     * Applies the same marker test as the Firebase path but without a single-match count; text
     * containing a marker is split on "/" and returned with RESULT_OK, and any other text is
     * ignored so scanning continues.
     */
    private void scanSucceed(String rawValue){
        ShowMessenge.DbgLog(getClass().getSimpleName(), "result: " + rawValue);
        if (rawValue.contains("CMLamp III") || rawValue.contains("Gateway")) {
            handler.post(() -> {
                List<String> list = Arrays.asList(rawValue.split("/"));
                ArrayList<String> qrcode = new ArrayList<String>();
                qrcode.addAll(list);
                Intent intent = new Intent();
                intent.putStringArrayListExtra("QRCODE", qrcode);
                setResult(RESULT_OK, intent);
                finish();
            });
        }
    }

    /**
     * Builds a one-button warning dialog; both the button and cancelling the dialog dismiss it and
     * finish with RESULT_CANCELED. The dialog is shown only if the activity is not already
     * finishing.
     */
    private void showCameraError(){
        bltcDialogMessage.setTitle(getString(R.string.ebee_warning_title));
        bltcDialogMessage.setMessage(getString(R.string.ebee_alert_camera_error));
        bltcDialogMessage.setButtonName(getString(R.string.button_i_know));
        bltcDialogMessage.setOnButtonClickListener(v -> {
            runOnUiThread(() -> {
                bltcDialogMessage.dismiss();
            });
            setResult(RESULT_CANCELED);
            finish();
        });
        bltcDialogMessage.setOnCancelListener(dialog -> {
            runOnUiThread(() -> {
                bltcDialogMessage.dismiss();
            });
            setResult(RESULT_CANCELED);
            finish();
        });
        if (!isFinishing()) {
            runOnUiThread(() -> {
                bltcDialogMessage.show();
            });
        }
    }
}
