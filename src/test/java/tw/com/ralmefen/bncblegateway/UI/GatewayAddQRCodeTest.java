package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;
import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.LightSteps;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

/** Add a gateway from a shared QR code held before the phone's camera; its remote's settings then open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GatewayAddQRCodeTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void theScannedGatewayIsStoredAndHandedToHome() throws Exception {
        Activity home = AppStart.toHome(false);
        home.findViewById(R.id.image_add_new_gateway).performClick();
        Activity chooser = AppStart.next(home);
        chooser.findViewById(R.id.layout_add_device).performClick();
        Activity add = AppStart.next(chooser);
        shadowOf(add.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        add.findViewById(R.id.image_qrcode).performClick();
        Activity scan = AppStart.next(add);

        // The preview surface comes up and the camera shows a shared gateway's QR code.
        SurfaceHolder holder = ((SurfaceView) scan.findViewById(R.id.camera_view)).getHolder();
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) scan.findViewById(R.id.camera_view)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 640, 480);
        }
        GatewayItem shared = new GatewayItem();
        shared.mFriendlyName = "Gateway_10101";
        shared.mMac = "68ec62a10101";
        shared.mHWVER = "1";
        shared.mType = "0";
        shared.mDID = "EBGW-000101-LBNVX";
        Bitmap code = QRCodeEncoder.syncEncodeQRCode(shared.provideStr(), 400, Color.BLACK, Color.WHITE, null);
        // Robolectric's camera gives no JPEG of a preview frame, so the frame is handed on as the
        // preview callback does after decoding it.
        ((BltcQRCodeScanActivity) scan).rotateMyBitmap(code);
        AppStart.waitUntil(5000, scan::isFinishing);
        AppStart.deliverResult(scan, add);

        assertEquals("GW_10101", ((EditText) add.findViewById(R.id.uid_edit)).getText().toString());
        // Confirm with no password is refused ("No data..."); the next Confirm still adds the scanned gateway.
        add.findViewById(R.id.image_confirm).performClick();
        AppStart.idle(500);
        ((EditText) add.findViewById(R.id.pwd_edit)).setText("gwpass01");
        add.findViewById(R.id.image_confirm).performClick();
        AppStart.idle(4000);
        assertEquals("EBGW-000101-LBNVX", shadowOf(add).getResultIntent().getStringExtra("DID"));
        GatewayItem stored = new DBItem().getGatewayJsonParse(new EBEEDB(add).getGateway().get(0));
        assertEquals("EBGW-000101-LBNVX", stored.mDID);
        assertEquals("68ec62a10101", stored.mMac);
        assertEquals("gwpass01", stored.mPassword);
        assertEquals("Gateway_10101", stored.mFriendlyName);
        Activity home2 = AppStart.next(add);
        assertEquals(BltcHomeActivity.class, home2.getClass());
        // Right after the add, the remote's key settings open.
        PeripheralSteps.openKeyOption(LightSteps.lightsOf(home2, "EBGW-000101-LBNVX"), "Remote", BltcRemoteControlSettingOptionNewActivity.class);
    }
}
