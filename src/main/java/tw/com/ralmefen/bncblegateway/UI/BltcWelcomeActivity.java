/*
 * Splash screen that sizes the banner image, loads stored phone records into the shared
 * PhoneDataHelper singleton, shows the app version and then opens the home screen. When Google
 * Play services are reported unavailable, each stored phone record has its token forced to "none".
 * If no record is stored, a new one is inserted with the device name, a random id and token
 * "none". Either the permission helper's callback or the permission result can trigger start, and
 * the static startAction flag lets only the first of them go on. start clears the external temp
 * folder on a worker thread and then, on the main thread, switches to the home screen after 1.1
 * seconds.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.ExternalStorage.ExternalStorage;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.PhoneDataHelper;
import tw.com.ralmefen.bncblegateway.model.CheckGooglePlayService;
import tw.com.ralmefen.bncblegateway.model.PhoneInfo;
import tw.com.ralmefen.bncblegateway.model.RequestPermissions;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * 軟體開始頁
 */

public class BltcWelcomeActivity extends Activity {

    private EBEEDB eBEEDB;

    private Handler mHandler;
    /**
     * Static, so it outlives a single instance of the activity; onCreate resets it to false and
     * start sets it to true.
     */
    private static boolean startAction;
    private Activity _Activity;
    private Context _Context;
    private boolean checkRequestPermission;
    private TextView textView;
    private String token;
    
    
    private DBItem dbItem;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_welcome);

        /**
         * 檢查螢幕
         */
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        int disWidth = outMetrics.widthPixels;
        int disHeight = outMetrics.heightPixels;
        float density = outMetrics.density;
        int densityDPI = outMetrics.densityDpi;

        /**
         * 製作全寬16:9圖片
         */
        ImageView image_bltc = (ImageView) findViewById(R.id.image_bltc);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) image_bltc.getLayoutParams();
        p.width = disWidth;
        // Height is width times 1920/1080, a 16:9 portrait shape: a 1080-pixel-wide screen gives
        // 1080 x 1920, and 720 pixels gives 720 x 1280. Multiplying before dividing keeps integer
        // rounding to under one pixel.
        p.height = disWidth * 1920 / 1080;
        image_bltc.setLayoutParams(p);

        startAction = false;

        eBEEDB = new EBEEDB(this);
        dbItem = new DBItem();

        // A newly constructed PhoneInfo is set before the database read, so the insert branch
        // below fills a fresh object rather than one left from an earlier run.
        PhoneDataHelper.getInstance().mPhoneInfo = new PhoneInfo();

        PhoneDataHelper.getInstance().dbPhoneInfos = eBEEDB.getPhoneInfo();
        
        boolean googlePlayServicesAvailable = CheckGooglePlayService.checkGooglePlayServicesAvailable();

        if (!googlePlayServicesAvailable){

                TimeZone tz = TimeZone.getDefault();
                int time = tz.getRawOffset();
                String s = String.valueOf(TimeUnit.HOURS.convert(time, TimeUnit.MILLISECONDS));
                Integer i = Integer.parseInt(s);

                // Each stored record is parsed, and only a record whose token differs from "none"
                // is rewritten and updated, so records already set are not written again. After
                // the loop, mPhoneInfo holds the last record in the list.
                if (PhoneDataHelper.getInstance().dbPhoneInfos.size() > 0){
                    for (int p1 = 0; p1 < PhoneDataHelper.getInstance().dbPhoneInfos.size(); p1++) {
                        dbItem = PhoneDataHelper.getInstance().dbPhoneInfos.get(p1);
                        PhoneDataHelper.getInstance().mPhoneInfo = dbItem.getPhoneInfoJsonParse(dbItem);
                        String token = "none";
                        if (!token.equals(PhoneDataHelper.getInstance().mPhoneInfo.mToken)){
                            PhoneDataHelper.getInstance().mPhoneInfo.mToken = token;
                            ShowMessenge.DbgLog(getClass().getSimpleName(),
                                    "welcome token: "+token);
                            dbItem = dbItem.putPhoneInfoToJSON(PhoneDataHelper.getInstance().mPhoneInfo);
                            eBEEDB.update(dbItem);

                        }


                    }
                }else {

                    // With no stored record, a new one is built from Build.DEVICE and a random
                    // UUID with its dashes removed (32 hex characters). It is inserted into the
                    // database and also added to the in-memory list, so both hold the same
                    // records.
                    PhoneDataHelper.getInstance().mPhoneInfo.mName = Build.DEVICE;

                    UUID uniqueId = UUID.randomUUID();
                    String uniqueID = uniqueId.toString().replace("-", "");

                    ShowMessenge.DbgLog(getClass().getSimpleName(),
                            "uniqueID: "+uniqueID);

                    PhoneDataHelper.getInstance().mPhoneInfo.mUUID = uniqueID;
                    PhoneDataHelper.getInstance().mPhoneInfo.mToken = "none";

                    dbItem = dbItem.putPhoneInfoToJSON(PhoneDataHelper.getInstance().mPhoneInfo);
                    eBEEDB.insert(dbItem);

                    PhoneDataHelper.getInstance().dbPhoneInfos.add(dbItem);
                }


            }



        ShowMessenge.DbgLog(getClass().getSimpleName(),
                "dpPhoneInfo: "+PhoneDataHelper.getInstance().dbPhoneInfos.toString());


        /**
         * 抓取版本號
         */
        textView = (TextView) findViewById(R.id.version);
        PackageManager pm = getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the package lookup failed, info stays null and an empty version string is shown.
        final String version = info == null ? "" : info.versionName;
        runOnUiThread(() -> {
            textView.setText(version);
            textView.setTextColor(getResources().getColor(R.color.white));
            ((TextView) findViewById(R.id.version_txv)).setTextColor(getResources().getColor(R.color.white));
        });


        /**
         * 請求權限框框
         *
         */
        _Activity = this;
        _Context = this;
        mHandler = new Handler();
        // start runs from this callback only when it reports a false status and nothing has
        // started yet; the result of isCheck is kept in checkRequestPermission.
        checkRequestPermission = new RequestPermissions(_Activity, _Context,
                new RequestPermissions.RequestPermissionsListener() {
                    @Override
                    public void callback(boolean status, String TAG, String[] message) {
                        if (!status && !startAction) {
                            start();
                        }
                    }
                }).isCheck();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any permission result starts the app once, whether or not permissions were granted,
        // because grantResults is not examined.
        if (!startAction) {
            start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 清除外部儲存的暫存資料夾
     * 延遲1.1秒後啟動下一頁
     */
    private void start() {
        startAction = true;
        // The folder is cleared off the main thread. The delayed post goes through mHandler, which
        // was created in onCreate on the main thread, so StartMainActivity runs there. The 1100 ms
        // delay counts from when clearing ends, not from when start was called.
        new Thread(() -> {
            /**
             * 清除外部儲存的暫存資料夾
             */
            ExternalStorage externalStorage = new ExternalStorage();
            externalStorage.clearTempFolder();

            /**
             * 延遲1.1秒後啟動下一頁
             */
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    StartMainActivity();
                }
            }, 1100);

        }).start();
    }

    /**
     * 啟動下一頁
     */
    private void StartMainActivity(){
        Intent _Intent = new Intent();
        _Intent.setClass(this, BltcHomeActivity.class);
        startActivity(_Intent);
        // finish removes the welcome screen, so Back from the home screen does not return here.
        finish();
    }
}
