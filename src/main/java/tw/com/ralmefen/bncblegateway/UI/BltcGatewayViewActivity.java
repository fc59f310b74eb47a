/*
 * Shows a live fisheye camera stream from a gateway and lets the user control the gateway's light,
 * two-way audio, snapshots, recording, view mode, lens direction and IR mode. Gateway events
 * arrive through the overridden ebee_* callbacks of the base activity, which update flags and
 * views. User taps go through onClick and send socket or HTTP commands. A 500 ms timer started in
 * onResume polls the playback state of the object returned by BltcFisheyeFragment.getInstance(),
 * restarts the stream when it stops, and advances the on-screen clock from the time the gateway
 * reported. Many flags are static and are reset in initialView, and view updates are routed
 * through runOnUiThread.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;

import com.fisheye.sdk.FisheyeSDK;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import me.kareluo.ui.OptionMenu;
import me.kareluo.ui.PopupMenuView;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEFragmentActivity;
import tw.com.ralmefen.bncblegateway.ExternalStorage.ExternalStorage;
import tw.com.ralmefen.bncblegateway.Fragment.BltcFisheyeFragment;
import tw.com.ralmefen.bncblegateway.P2PConnect.P2P_Port;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.View.BltcVideoRenderer;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcGatewayViewActivity extends Bltc_eBEEFragmentActivity implements View.OnClickListener, View.OnTouchListener {


    /**
     * Request code passed to startActivityForResult when opening the settings screen;
     * onActivityResult only reacts when a result comes back with this code.
     */
    public static int GATEWAY_VIEW = 1234;
    /**
     * IR modes as sent in force_day_night_mode. setIRStatus cycles them 0 → 1 → 2 → 0, one step
     * per tap on the IR button.
     */
    private final int IR_AUTO = 0;
    private final int IR_LIGHT = 1;
    private final int IR_DAY = 2;
    private String alertMsg = "";


    /**
     * Holds LANDSCAPE (0) or PORTRAIT (1), written by landViewChange and ViewChange. The mic touch
     * handler reads it to pick which talk icon to show, and resume passes it to setMedia.
     */
    private byte orientation;

    /**
     * These flags are static, so every instance of this screen shares them and they outlive one
     * visit. initialView resets most of them, but not video_click, camera or voice, so the sound
     * toggle carries over to the next visit and initialView picks the sound icon from it.
     */
    private static boolean video_click;
    private static boolean record;
    private static boolean camera;
    private static boolean voice;
    private static boolean disconnectDialogShow, activityResult;
    private static boolean record_succeed;
    private static boolean destroy;
    private static boolean goSetting;
    private static boolean run_disconnect;
    /**
     * busyCount records whether busyDialogShow has opened the busy dialog without a matching
     * dismiss; the guard in busyDialogShow keeps it at 0 or 1. dialogmsgCnt is only reset to 0 and
     * read in that guard, so it never blocks the dialog from within this class.
     */
    private static int busyCount;
    private static int dialogmsgCnt;
    private static boolean orientationChange;



    private ImageView imgLight, imgMic, imgCamera, imgVideo, imgSound, imgLightLand, imgMicLand, imgCameraLand, imgVideoLand, imgSoundLand,
            imgBackLand, imgScreenOrientation;
    private ImageView imgTalk, imgTalkLand;
    private ImageView imgViewMode, imgLightPower;
    private ExternalStorage externalStorage;
    private BltcBusyDialog busyDialog;
    private BltcDialogMessage recordDialogMessage;
    private BltcFisheyeFragment.GLErrorListener glErrorListener;
    public Handler handler = new Handler();
    public LinearLayout layoutButton;
    public LinearLayout layoutButtonLand;
    private RelativeLayout layoutLabel;
    private int landWidth, landHeight, width, height;
    /**
     * Bytes of the voice_notification.wav asset, loaded in onCreate; they stay null if loading
     * fails. resume hands them to start_alert on the first mic press of a talk session.
     */
    private static byte mDate[];
    private View fragment;
    private TextView gatewayName, gatewayNameLand, timeTxv, timeTxvLand;
    private TextView mediaTxv;
    private String mediaStatus;
    private BltcDialogConfirm dialogConfirm;
    private ImageView imgIR;
    private int irStatus;
    private PopupMenuView mViewModeMenu;
    private PopupMenuView mScreenOrientationMenu;
    private GatewayItem gatewayItem;
    private Handler mHandler = new Handler();
    private String timeZone;
    private String HWVER;
    private RelativeLayout layoutFloatView;
    private int power;
    private int meshId;
    private boolean micdown, micpress, backstage;
    public LinearLayout subLayout;
    private BrightnessAndColorTemperature brightnessAndColorTemperature;
    private BrightnessAndColorTemperature.OnChangedListener onChangedListener;
    private BrightnessAndColorTemperature.OnTouchEventListener touchEventListener;
    private int currentBrightness;
    private int currentCt;
    private boolean brightnessPress;
    private boolean colorTemperaturePress;
    private boolean showFloatView;
    private boolean lightSetting = true;
    private int currentOrientation;
    private Context mContext;
    /**
     * Gateway time in whole seconds since the epoch, set by parseTimeInfo; 0 until a time response
     * has been parsed.
     */
    private long deviceTime;
    private Handler handlerTimer;
    private boolean irClick;
    private boolean sendViewDirect;
    private boolean timeInfo;
    /**
     * Milliseconds the timer has added since the last time reading; parseTimeInfo sets it back to
     * 0.
     */
    private long msTime;
    private boolean disconnect;
    /**
     * RTSP URL of the gateway's stream, built in resume and ebee_open_port and reused whenever the
     * timer or ebee_p2p_resume reopens playback.
     */
    private String stream_url;

    /**
     * Runs every 500 ms and reposts itself at the end, so a single post starts a chain that only
     * removeCallbacks stops. Each tick formats the clock first and then adds 500 to msTime, so the
     * next tick shows half a second later. Example: with deviceTime 1000 and msTime 0 the first
     * tick shows 1,000,000 ms; after ten ticks msTime is 5000.
     */
    private Runnable timerRun = new Runnable() {
        @Override
        public void run() {
            String time = getCurrentTime();
            msTime = msTime + 500;
            // Nothing is polled until the fragment has a media player, but the clock still
            // advances and the timer keeps rescheduling.
            if (BltcFisheyeFragment.getInstance().IsMediaExist()) {
                // The volume is reapplied on every tick, so the player follows the voice toggle
                // whatever state it is in.
                mHandler.post(() -> {
                    if (voice) {
                        BltcFisheyeFragment.getInstance().setMediaPlayerVolume(100);
                    } else {
                        BltcFisheyeFragment.getInstance().setMediaPlayerVolume(0);
                    }
                });
                // Handled media states are 1 (shown as Opening), 2 (Buffering), 3 (Playing), 5
                // (Stopped) and 6 (Ended); any other value takes no action.
                switch (BltcFisheyeFragment.getInstance().getMediaState()) {
                    case 1:
                        showMediaStatusTxv("Opening");
                        break;
                    case 2:
                        showMediaStatusTxv("Buffering");
                        break;
                    case 3:
                        busyDialogDismiss();
                        mediaStatus = "Playing";
                        // After a return from settings, onActivityResult hides the fragment and
                        // sets goSetting 2 s later. The first Playing tick after that shows the
                        // fragment again another 2 s on, so the video reappears only once playback
                        // is running.
                        if (goSetting) {
                            goSetting = false;
                            mHandler.postDelayed(() -> {
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "Fragment VISIBLE");
                                BltcFisheyeFragment.getInstance().setViewVisibility(View.VISIBLE);
                                fragment.setVisibility(View.VISIBLE);
                            }, 2000);
                        }
                        showMediaStatusTxv(mediaStatus + " " + BltcFisheyeFragment.getInstance().getCount());
                        // The clock text changes only while the network flag is set, so it holds
                        // its last value offline while msTime keeps counting.
                        if (eBEEApplication.isNetworkConnect) {
                            runOnUiThread(() -> {
                                timeTxv.setText(time);
                                timeTxvLand.setText(time);
                            });
                        }
                        break;
                    case 5:
                        showMediaStatusTxv("Stopped");
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "stopped destroy:" + destroy + ", disconnect: " + disconnect);
                        // A stop caused by leaving the screen (destroy) or by a P2P pause or
                        // disconnect must not restart the stream. Any other stop reopens
                        // stream_url with the busy dialog shown.
                        if (!destroy && !disconnect) {
                            busyDialogShow();
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "stream_url: " + stream_url);
                            mHandler.post(() -> BltcFisheyeFragment.getInstance().setPlayView(stream_url));
                        }
                        break;
                    case 6:
                        showMediaStatusTxv("Ended");
                        // An ended stream is stopped before it is reopened, unlike the Stopped
                        // case, which only calls setPlayView.
                        if (!destroy && !disconnect) {
                            busyDialogShow();
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "stream_url: " + stream_url);
                            mHandler.post(() -> {
                                BltcFisheyeFragment.getInstance().setMediaPlayerStop();
                                BltcFisheyeFragment.getInstance().setPlayView(stream_url);
                            });
                        }
                        break;
                }
            }
            // The repost happens on every tick, including ticks where no media exists.
            handlerTimer.postDelayed(timerRun, 500);
        }
    };

    private void showMediaStatusTxv(String mediaStatus) {
        runOnUiThread(() -> {
        });
    }

    /**
     * Builds the screen: initialView reads the intent and binds views, viewOrientation sizes the
     * video for the current orientation, and then the two popup menus, the dialogs and the alert
     * sound are set up. initialView must run first, because viewOrientation reads layoutButton and
     * layoutLabel, and the dialogs are built with mContext, all of which are assigned there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_gateway_view);

        initialView();
        viewOrientation();

        // View mode menu. Each item maps to a play mode that is stored in eBEE_gateway.mViewMode
        // and sent to the fragment: icon_360 gives 1, icon_360_2 gives 2, icon_360_circle gives 4,
        // icon_360_4 gives 5 and icon_360_all gives 6.
        mViewModeMenu = new PopupMenuView(this, R.menu.view_mode_menu, new MenuBuilder(this));
        mViewModeMenu.setOnMenuClickListener((position, item) -> {
            for (int i = 0; i < mViewModeMenu.getMenuItems().size(); i++) {
                OptionMenu optionMenu = mViewModeMenu.getMenuItems().get(i);
                optionMenu.setChecked(false);
            }
            switch (item.getId()) {
                case R.id.icon_360_2_off:
                    eBEE_gateway.mViewMode = 2;
                    BltcFisheyeFragment.getInstance().setPlayMode(eBEE_gateway.mViewMode);
                    break;
                case R.id.icon_360_4_off:
                    eBEE_gateway.mViewMode = 5;
                    BltcFisheyeFragment.getInstance().setPlayMode(eBEE_gateway.mViewMode);
                    break;
                case R.id.icon_360_all_off:
                    eBEE_gateway.mViewMode = 6;
                    BltcFisheyeFragment.getInstance().setPlayMode(eBEE_gateway.mViewMode);
                    break;
                case R.id.icon_360_circle_off:
                    eBEE_gateway.mViewMode = 4;
                    BltcFisheyeFragment.getInstance().setPlayMode(eBEE_gateway.mViewMode);
                    break;
                case R.id.icon_360_off:
                    eBEE_gateway.mViewMode = 1;
                    BltcFisheyeFragment.getInstance().setPlayMode(eBEE_gateway.mViewMode);
                    break;
            }
            // After all items are unchecked above, only the clicked position stays checked. resume
            // relies on positions 0 to 4 holding modes 5, 2, 6, 4 and 1.
            mViewModeMenu.getMenuItems().get(position).setChecked(true);
            mViewModeMenu.dismiss();

            return false;
        });
        mViewModeMenu.setOrientation(LinearLayout.VERTICAL);

        // Lens direction menu. Positions 0 and 2 send len_v_direct 0 or 2, switch the fragment's
        // camera view to 0 or 1, and keep a normal play mode. Position 1 switches to play mode 7,
        // which has no view mode choice, so the view mode button stays hidden.
        mScreenOrientationMenu = new PopupMenuView(this, R.menu.screen_orientation_menu, new MenuBuilder(this));
        mScreenOrientationMenu.setOnMenuClickListener((position, item) -> {
            // The view mode button is hidden first and shown again only by positions 0 and 2.
            imgViewMode.setVisibility(View.INVISIBLE);
            for (int i = 0; i < mScreenOrientationMenu.getMenuItems().size(); i++) {
                OptionMenu optionMenu = mScreenOrientationMenu.getMenuItems().get(i);
                optionMenu.setChecked(false);
            }
            switch (position) {
                case 0:
                    // setViewDirect is sent only when the direction actually changes. Coming from
                    // mode 7, the play mode falls back to 1 and menu item 4 (icon_360) is checked.
                    if (eBEE_gateway.mLen_V_Direct != 0) {
                        setViewDirect(0);
                    }
                    item.setChecked(true);
                    eBEE_gateway.mLen_V_Direct = 0;
                    BltcFisheyeFragment.getInstance().setCameraView(eBEE_gateway.mLen_V_Direct);
                    imgViewMode.setVisibility(View.VISIBLE);
                    if (eBEE_gateway.mViewMode == 7) {
                        BltcFisheyeFragment.getInstance().setPlayMode(1);
                        eBEE_gateway.mViewMode = 1;
                        mViewModeMenu.getMenuItems().get(4).setChecked(true);
                    }
                    break;
                case 1:
                    // Choosing position 1 again while already in mode 7 sends nothing, but the
                    // view mode checks are still cleared below.
                    if (eBEE_gateway.mViewMode != 7) {
                        setViewDirect(1);
                        eBEE_gateway.mViewMode = 7;
                        eBEE_gateway.mLen_V_Direct = 1;
                        BltcFisheyeFragment.getInstance().setPlayMode(eBEE_gateway.mViewMode);
                        imgViewMode.setVisibility(View.INVISIBLE);
                    }
                    item.setChecked(true);
                    for (int i = 0; i < mViewModeMenu.getMenuItems().size(); i++) {
                        OptionMenu optionMenu = mViewModeMenu.getMenuItems().get(i);
                        optionMenu.setChecked(false);
                    }
                    break;
                case 2:
                    // Direction 2 uses camera view 1 in the fragment, the same view that
                    // setViewScreenOrientation picks for case 2.
                    if (eBEE_gateway.mLen_V_Direct != 2) {
                        setViewDirect(2);
                    }
                    item.setChecked(true);
                    eBEE_gateway.mLen_V_Direct = 2;
                    BltcFisheyeFragment.getInstance().setCameraView(1);
                    imgViewMode.setVisibility(View.VISIBLE);
                    if (eBEE_gateway.mViewMode == 7) {
                        BltcFisheyeFragment.getInstance().setPlayMode(1);
                        eBEE_gateway.mViewMode = 1;
                        mViewModeMenu.getMenuItems().get(4).setChecked(true);
                    }
                    break;
            }
            mScreenOrientationMenu.dismiss();
            return false;
        });
        mScreenOrientationMenu.setOrientation(LinearLayout.VERTICAL);


        // The handler is created on the main thread, so timerRun and everything it posts run on
        // the main looper.
        handlerTimer = new Handler();
        dialogConfirm = new BltcDialogConfirm(mContext);
        busyDialog = new BltcBusyDialog(mContext);
        recordDialogMessage = new BltcDialogMessage(mContext);
        // The busy dialog covers stream start-up and is dismissed after 5 s at the latest; a
        // Playing tick of the timer dismisses it sooner.
        busyDialogShow();
        mHandler.postDelayed(this::busyDialogDismiss, 5000);

        mDate = null;
        try {
            InputStream is = getAssets().open("voice_notification.wav");
            // available() is taken as the whole size of the asset, and a single read fills the
            // array; if anything throws, mDate stays null.
            int size = is.available();
            mDate = new byte[size];
            is.read(mDate); // 读进数组
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs its setup only when the SDK is initialized and a gateway is selected. It copies the
     * backstage and disconnect state from the application, then installs two storage callbacks.
     * One goes on this screen's ExternalStorage, which saves snapshots passed in by
     * ebee_notifyGetSnapshot. The other goes on the fragment, which reports both snapshot and
     * recording files.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (FisheyeSDK.isInitialize() && eBEE_gateway != null) {
            // finish() only schedules the close, so the rest of onStart still runs.
            if (eBEEApplication.isBackstage) {
                finish();
            }
            BltcFisheyeFragment.getInstance().setBackstage(eBEEApplication.isBackstage);
            run_disconnect = eBEEApplication.runDisconnect;
            backstage = eBEEApplication.isBackstage;

            timeZone = eBEE_gateway.mTimeZone;
            externalStorage = new ExternalStorage();
            externalStorage.setExternalStorageCallback(new ExternalStorage.ExternalStorageCallback() {
                @Override
                public void getFilePath(String paths) {
                    ArrayList<String> tempPath = new ArrayList<>();

                    tempPath.add(paths);
                    String[] pathsRe = tempPath.toArray(new String[tempPath.size()]);

                    // Scanning the saved path with MediaScannerConnection adds the file to the
                    // media store. camera is cleared only when the scan completes, and the camera
                    // button ignores taps while camera is true.
                    MediaScannerConnection.scanFile(BltcGatewayViewActivity.this, pathsRe, null,
                            (path, uri) -> {
                                if (camera) {
                                    runOnUiThread(() -> {
                                        ShowMessenge.showToastMessengeSHORT(mContext,
                                                getString(R.string.gateway_rtsp_take_photo));
                                        {
                                            imgCamera.setImageResource(R.drawable.icon_camera);
                                            imgCameraLand.setImageResource(R.drawable.icon_camera_l);
                                        }
                                    });
                                    camera = false;
                                }
                            }
                    );

                }

                @Override
                public void fail() {
                    if (camera) {
                        runOnUiThread(() -> {
                            ShowMessenge.showToastMessengeSHORT(mContext,
                                    getString(R.string.gateway_rtsp_take_photo_error));
                            imgCamera.setImageResource(R.drawable.icon_camera);
                            imgCameraLand.setImageResource(R.drawable.icon_camera_l);
                        });

                        camera = false;
                    }
                }
            });
            // The fragment's callback also ends a recording: when record_succeed is set, scan
            // completion dismisses the busy dialog that onClick showed on stop and shows the
            // record-stopped toast.
            BltcFisheyeFragment.getInstance().setExternalStorageCallback(new ExternalStorage.ExternalStorageCallback() {
                @Override
                public void getFilePath(String paths) {

                    ArrayList<String> tempPath = new ArrayList<>();

                    tempPath.add(paths);
                    String[] pathsRe = tempPath.toArray(new String[tempPath.size()]);

                    MediaScannerConnection.scanFile(BltcGatewayViewActivity.this, pathsRe, null,
                            (path, uri) -> {
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "SCAN COMPLETED: " + path);
                                ShowMessenge.DbgLog(getClass().getSimpleName(),
                                        "camera: " + camera + ", record_succeed: " + record_succeed);
                                if (camera) {
                                    runOnUiThread(() -> {
                                        ShowMessenge.showToastMessengeSHORT(mContext,
                                                getString(R.string.gateway_rtsp_take_photo));
                                        {
                                            imgCamera.setImageResource(R.drawable.icon_camera);
                                            imgCameraLand.setImageResource(R.drawable.icon_camera_l);
                                        }
                                    });
                                    camera = false;
                                } else if (record_succeed) {
                                    record_succeed = false;
                                    busyDialogDismiss();
                                    runOnUiThread(() -> {
                                        ShowMessenge.showToastMessengeSHORT(mContext,
                                                getString(R.string.gateway_rtsp_record_stop));
                                    });
                                }
                            }
                    );

                }

                @Override
                public void fail() {

                    if (camera) {
                        runOnUiThread(() -> {
                            ShowMessenge.showToastMessengeSHORT(mContext,
                                    getString(R.string.gateway_rtsp_take_photo_error));
                            imgCamera.setImageResource(R.drawable.icon_camera);
                            imgCameraLand.setImageResource(R.drawable.icon_camera_l);
                        });

                        camera = false;
                    }
                }

            });
        }

    }

    /**
     * Measures the display and stores two sizes whichever way the device is held: width/height for
     * portrait and landWidth/landHeight for landscape. The portrait height excludes the button
     * row, the label row and the status bar. Example in portrait on a 1080×2340 display with a 200
     * px button row, 100 px label and 60 px status bar: width 1080, height 1980, landWidth 2340,
     * landHeight 1080.
     */
    private void viewOrientation() {
        Rect frame = new Rect();
        // Looks up the system status_bar_height dimension by name; if it is not found the id is 0
        // and the height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // In landscape the display height is the portrait width, so the display values are
        // swapped, and then the landscape layout and fullscreen flags are applied.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landHeight = windowManager.getDefaultDisplay().getHeight();
            landWidth = windowManager.getDefaultDisplay().getWidth();
            width = windowManager.getDefaultDisplay().getHeight();
            height = windowManager.getDefaultDisplay().getWidth() - layoutButton.getLayoutParams().height -
                    layoutLabel.getLayoutParams().height - statusBarHeight;

            ShowMessenge.DbgLog(getClass().getSimpleName(), getClass().getSimpleName() + " width: " + width + ", height: " + height + ", result: " + statusBarHeight);
            ShowMessenge.DbgLog(getClass().getSimpleName(), getClass().getSimpleName() + " landWidth: " + landWidth + ", landHeight: " + landHeight);
            runOnUiThread(() -> {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            });
            landViewChange();

        } else {
            landWidth = windowManager.getDefaultDisplay().getHeight();
            landHeight = windowManager.getDefaultDisplay().getWidth();
            width = windowManager.getDefaultDisplay().getWidth();
            height = windowManager.getDefaultDisplay().getHeight() - layoutButton.getLayoutParams().height -
                    layoutLabel.getLayoutParams().height - statusBarHeight;

            ShowMessenge.DbgLog(getClass().getSimpleName(), getClass().getSimpleName() + " width: " + width + ", height: " + height + ", result: " + statusBarHeight);
            ShowMessenge.DbgLog(getClass().getSimpleName(), getClass().getSimpleName() + " landWidth: " + landWidth + ", landHeight: " + landHeight);

            runOnUiThread(() ->
            {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_VISIBLE);
            });
            ViewChange();
        }

    }

    /**
     * Restarts the state-polling timer and, when a socket connection exists, sets up the stream
     * through resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // When onActivityResult has just set this flag, the next onResume skips both the timer
        // restart and resume(). onActivityResult has already reposted the timer itself.
        if (activityResult) {
            activityResult = false;
            return;
        }
        ShowMessenge.DbgLog(getClass().getSimpleName(), getClass().getSimpleName() + " onResume");

        destroy = false;
        // Removing before posting keeps a single timer chain even when onResume runs again without
        // an onStop in between.
        handlerTimer.removeCallbacks(timerRun);

        handlerTimer.post(timerRun);

        // The stream is set up here only when the run-disconnect state is off and the gateway has
        // a socket connection; otherwise only the P2P callbacks such as ebee_open_port start
        // playback.
        if (!run_disconnect && eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            resume();
        }
    }

    @Override
    protected void ebee_open_port(P2P_Port p2P_port) {
        super.ebee_open_port(p2P_port);
        ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_open_port port: " + p2P_port.did + ", eBEE_Gateway: " + eBEE_gateway.mDID);
        if (p2P_port.did.equals(eBEE_gateway.mDID)) {
            disconnect = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gatewayItem = eBEE_gateway;
                    gatewayItem.socketConnect.sendNodeGet(255);
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "p2p connect port=" + gatewayItem.mRTSPPort);
                    stream_url = "rtsp://127.0.0.1:" + gatewayItem.mRTSPPort + "/profile1";
                    BltcFisheyeFragment.getInstance().setPlayView(stream_url);
                    busyDialogShow();
                }
            }, 500);

        }
    }

    /**
     * Prepares the screen for the current gateway. It requests node 255 and the device time, hands
     * the stream URL to the fragment when an RTSP port is known (-1 means none), shows the name,
     * wires the hold-to-talk handler, and restores the menu checks and the lens direction.
     */
    private void resume() {
        ShowMessenge.DbgLog(getClass().getSimpleName(), getClass().getSimpleName() + " resume");

        gatewayItem = eBEE_gateway;
        gatewayItem.socketConnect.sendNodeGet(255);
        gatewayItem.mViewMode = 1;
        getDeviceTime();
        if (gatewayItem.mRTSPPort != -1) {
            stream_url = "rtsp://127.0.0.1:" + gatewayItem.mRTSPPort + "/profile1";
            ShowMessenge.DbgLog(getClass().getSimpleName(), getClass().getSimpleName() + " setInfo");
            BltcFisheyeFragment.getInstance().setInfo(gatewayItem, stream_url);
            // For HWVER "Z" the measured portrait and landscape sizes and the current orientation
            // are also passed to the fragment.
            if (HWVER.equals("Z")) {
                BltcFisheyeFragment.getInstance().setMedia(width, height, landWidth, landHeight, orientation);
            }
        }
        String name = gatewayItem.mName;
        gatewayName.setText(name);
        gatewayNameLand.setText(name);

        // Ends a talk session by stopping the voice service and hiding both talk icons. It is
        // posted 1 s after the finger lifts and cancelled by a new press, so presses less than 1 s
        // apart continue the same session.
        Runnable setMicFalseRun = () -> {
            micdown = false;
            gatewayItem.voiceServ.talk_stop();
            runOnUiThread(() -> {
                imgTalkLand.setVisibility(View.INVISIBLE);
                imgTalk.setVisibility(View.INVISIBLE);
            });
        };
        micdown = false;
        byte[] alertSound = mDate;

        // Hold-to-talk handler shared by both mic buttons. Down and up return true, so the view's
        // own click handling, and with it onClick, does not run for those events.
        View.OnTouchListener micPress = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    // Only the first press of a session plays the alert sound and shows the talk
                    // icon in its prepare state; ebee_notifyMicReady later swaps in the ready
                    // icon.
                    if (micdown == false) {
                        gatewayItem.voiceServ.start_alert(alertSound);
                        runOnUiThread(() -> {
                            if (orientation == LANDSCAPE) {
                                imgTalkLand.setVisibility(View.VISIBLE);
                            } else {
                                imgTalk.setVisibility(View.VISIBLE);
                            }
                            imgTalk.setImageResource(R.drawable.icon_mic_prepare);
                            imgTalkLand.setImageResource(R.drawable.icon_mic_prepare);
                        });
                        micdown = true;
                    }
                    handler.removeCallbacks(setMicFalseRun);
                    runOnUiThread(() -> {
                        imgMic.setImageResource(R.drawable.icon_mic_press);
                        imgMicLand.setImageResource(R.drawable.icon_mic_press_l);
                    });
                    return true;
                } else if (action == MotionEvent.ACTION_UP) {
                    runOnUiThread(() -> {
                        imgMic.setImageResource(R.drawable.icon_mic);
                        imgMicLand.setImageResource(R.drawable.icon_mic_l);
                    });
                    // Releasing does not stop talking at once; the stop runs 1 s later unless
                    // another press cancels it.
                    handler.postDelayed(setMicFalseRun, 1000);
                    return true;
                }
                return false;
            }
        };

        imgMic.setOnTouchListener(micPress);
        imgMicLand.setOnTouchListener(micPress);

        power = gatewayItem.mPower;
        if (!backstage) {
            // Maps the stored mode to its view mode menu position (5→0, 2→1, 6→2, 4→3, 1→4).
            // Skipped when backstage was set in onStart. Because the mode was reset to 1 above,
            // case 1 applies here.
            switch (gatewayItem.mViewMode) {
                case 1:
                    eBEE_gateway.mViewMode = 1;
                    mViewModeMenu.getMenuItems().get(4).setChecked(true);
                    break;
                case 2:
                    eBEE_gateway.mViewMode = 2;
                    mViewModeMenu.getMenuItems().get(1).setChecked(true);
                    break;
                case 4:
                    eBEE_gateway.mViewMode = 4;
                    mViewModeMenu.getMenuItems().get(3).setChecked(true);
                    break;
                case 5:
                    eBEE_gateway.mViewMode = 5;
                    mViewModeMenu.getMenuItems().get(0).setChecked(true);
                    break;
                case 6:
                    eBEE_gateway.mViewMode = 6;
                    mViewModeMenu.getMenuItems().get(2).setChecked(true);
                    break;
            }
            // Hardware other than "Z" restores the lens direction from mLen_V_Direct; for "Z",
            // initialView has hidden the view mode and direction buttons.
            if (!HWVER.equals("Z")) {
                setViewScreenOrientation(eBEE_gateway.mLen_V_Direct);
            }
        }
    }

    private void showP2pConnectToast() {
        ShowMessenge.showToastMessengeSHORT(this,
                "p2p connect " + gatewayItem.mName + " ,port=" + gatewayItem.mRTSPPort);
    }

    /**
     * Applies a lens direction without sending it to the gateway. It sets the fragment
     * orientation, checks the matching direction item, and picks the camera view and play mode the
     * same way the direction menu does, except that directions 0 and 2 always reset the play mode
     * to 1.
     */
    private void setViewScreenOrientation(int len_v_direct) {
        BltcFisheyeFragment.getInstance().setOrientation(len_v_direct);
        for (int i = 0; i < mScreenOrientationMenu.getMenuItems().size(); i++) {
            OptionMenu optionMenu = mScreenOrientationMenu.getMenuItems().get(i);
            optionMenu.setChecked(false);
        }
        switch (len_v_direct) {
            case 0:
                mScreenOrientationMenu.getMenuItems().get(0).setChecked(true);
                BltcFisheyeFragment.getInstance().setCameraView(0);
                BltcFisheyeFragment.getInstance().setPlayMode(1);
                eBEE_gateway.mViewMode = 1;
                imgViewMode.setVisibility(View.VISIBLE);
                break;
            case 1:
                mScreenOrientationMenu.getMenuItems().get(1).setChecked(true);
                BltcFisheyeFragment.getInstance().setPlayMode(7);
                for (int i = 0; i < mViewModeMenu.getMenuItems().size(); i++) {
                    OptionMenu optionMenu = mViewModeMenu.getMenuItems().get(i);
                    optionMenu.setChecked(false);
                }
                eBEE_gateway.mViewMode = 7;
                imgViewMode.setVisibility(View.INVISIBLE);
                break;
            case 2:
                mScreenOrientationMenu.getMenuItems().get(2).setChecked(true);
                BltcFisheyeFragment.getInstance().setCameraView(1);
                BltcFisheyeFragment.getInstance().setPlayMode(1);
                eBEE_gateway.mViewMode = 1;
                imgViewMode.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * A pause for this gateway marks it disconnected and stops the player, so the timer's Stopped
     * branch does not reopen the stream until ebee_p2p_resume or ebee_open_port clears the flag.
     */
    @Override
    protected void ebee_p2p_pause(String did, int ch) {
        super.ebee_p2p_pause(did, ch);

        if (did.equals(gatewayItem.mDID)) {
            disconnect = true;
            BltcFisheyeFragment.getInstance().setMediaPlayerStop();
        }
    }

    /**
     * A connection error stops the player but leaves disconnect as it was; if neither disconnect
     * nor destroy is set, the timer's Stopped branch reopens stream_url on its next tick.
     */
    @Override
    protected void ebee_p2p_connect_error(String did, int err) {
        super.ebee_p2p_connect_error(did, err);
        if (did.equals(gatewayItem.mDID)) {
            BltcFisheyeFragment.getInstance().setMediaPlayerStop();
        }
    }

    @Override
    protected void ebee_p2p_disconnect(String did, int ch) {
        super.ebee_p2p_disconnect(did, ch);
        if (did.equals(gatewayItem.mDID)) {
            disconnect = true;
            BltcFisheyeFragment.getInstance().setMediaPlayerStop();
        }

    }

    /**
     * Clears both disconnect flags and reopens the stream; the busy dialog follows 500 ms later,
     * so a quick Playing tick does not race its own show.
     */
    @Override
    protected void ebee_p2p_resume(P2P_Port p2P_port) {
        super.ebee_p2p_resume(p2P_port);
        if (p2P_port.did.equals(gatewayItem.mDID)) {
            disconnectDialogShow = false;
            disconnect = false;
            ShowMessenge.DbgLog(getClass().getSimpleName(), "stream_url: " + stream_url);
            BltcFisheyeFragment.getInstance().setPlayView(stream_url);
            handler.postDelayed(this::busyDialogShow, 500);
        }
    }

    /**
     * Takes the power value from gatewayItem.mPower. While the light panel is open and the user is
     * not holding the colour temperature bar, the bar follows the first node's ct.
     */
    @Override
    protected void ebee_notifyNodeChange(String did, ArrayList<NodeItem> nodeItems) {
        super.ebee_notifyNodeChange(did, nodeItems);
        if (did.equals(eBEE_gateway.mDID)) {
            power = gatewayItem.mPower;
            if (showFloatView) {
                if (colorTemperaturePress == false) {
                    currentCt = gatewayItem.socketConnect.NODES.get(0).ct;
                    brightnessAndColorTemperature.setTemperature(currentCt);
                }
            }
        }
    }

    /**
     * Derives power from node 255: 1 only when it is online and on, otherwise 0. With the panel
     * open, a node reporting on while power is 0 or 2 triggers a fresh node request and the panel
     * is refreshed. addLightSetting sets power from the first node, and the lines below then
     * overwrite it from node 255.
     */
    @Override
    protected void ebee_notifyTriggerListen(String did, int meshId) {
        super.ebee_notifyTriggerListen(did, meshId);
        if (did.equals(eBEE_gateway.mDID)) {
            ShowMessenge.DbgLog(getClass().getSimpleName(),
                    "gatewayItem: " + gatewayItem.mPower + ", power: " + this.power);
            NodeItem node = eBEE_gateway.socketConnect.getNodeItem(255);
            if (showFloatView) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "nodeItem: " + node.isPowerOn);
                if (node.isPowerOn) {
                    if (this.power == 0 || this.power == 2) {
                        eBEE_gateway.socketConnect.sendNodeGet(255);
                    }
                }
                addLightSetting();
            }
            if (node.isOnline) {
                if (node.isPowerOn) {
                    this.power = 1;
                } else {
                    this.power = 0;
                }

            } else {
                this.power = 0;
            }
        }
    }

    /**
     * Only messages for this gateway are handled. For cmd 3 one pending request flag is consumed
     * per message, checked in the order view direction, IR, time: a direction reply is dropped, an
     * IR reply updates the IR mode, and a time reply resets the clock. cmd 6 shows a
     * command-failed toast, and cmd 11 carries an event name.
     */
    @Override
    protected void ebee_notifyChange(String did, int cmd, String msg) {
        super.ebee_notifyChange(did, cmd, msg);
        if (did.equals(eBEE_gateway.mDID)) {
            switch (cmd) {
                case 3:
                    if (sendViewDirect) {
                        sendViewDirect = false;
                    } else if (irClick) {
                        irClick = false;
                        parseIRInfo(msg);
                    } else if (timeInfo) {
                        timeInfo = false;
                        parseTimeInfo(msg);
                    }
                    break;
                case 6:
                    runOnUiThread(() -> {
                        ShowMessenge.showToastMessengeSHORT(mContext,
                                getString(R.string.ebee_alert_web_api_command_failed));
                    });
                    break;
                case 11:
                    // Night-light and alert-light events set their flag and show the pressed power
                    // icon; any other event text clears both flags but leaves the icon until
                    // setPower runs.
                    switch (msg) {
                        case "EVENT_NIGHT_LIGHT":
                            gatewayItem.mNightLight = true;
                            runOnUiThread(() -> {
                                imgLightPower.setImageResource(R.drawable.cl_power_press);
                            });
                            break;
                        case "EVENT_ALERT_LIGHT":
                            gatewayItem.mEventLightON = true;
                            runOnUiThread(() -> {
                                imgLightPower.setImageResource(R.drawable.cl_power_press);
                            });
                            break;
                        default:
                            gatewayItem.mNightLight = false;
                            gatewayItem.mEventLightON = false;
                    }
                    break;
            }
        }
    }

    @Override
    protected void ebee_notifyChange(String did, boolean onLine) {
        super.ebee_notifyChange(did, onLine);
        if (did.equals(eBEE_gateway.mDID)) {
            if (showFloatView) {
                addLightSetting();
            }
        }
    }

    /**
     * A snapshot is saved only while a capture started from the camera button is pending;
     * startWriteExternal is given the gateway name and the app name.
     */
    @Override
    protected void ebee_notifyGetSnapshot(String did, Bitmap bitmap) {
        super.ebee_notifyGetSnapshot(did, bitmap);
        if (did.equals(eBEE_gateway.mDID)) {
            if (camera) {
                externalStorage.startWriteExternal(bitmap,
                        gatewayItem.mName,
                        getResources().getString(R.string.app_name));
            }
        }
    }

    /**
     * Values stored in orientation and passed to the fragment's orientationChange and setMedia.
     */
    public static final byte LANDSCAPE = 0;
    public static final byte PORTRAIT = 1;

    /**
     * Leaving pair mode closes the confirm dialog, which is shared with the OTA prompt, whichever
     * message it shows.
     */
    @Override
    protected void ebee_notifyPairMode(String did, boolean inPairMode) {
        super.ebee_notifyPairMode(did, inPairMode);
        if (did.equals(eBEE_gateway.mDID)) {
            if (!inPairMode) {
                runOnUiThread(() -> {
                    dialogConfirm.dismiss();
                });
            }
        }

    }

    /**
     * The gateway reports the mic as ready, so the talk icon switches from prepare to ok.
     */
    @Override
    protected void ebee_notifyMicReady(String did) {
        super.ebee_notifyMicReady(did);
        if (did.equals(eBEE_gateway.mDID)) {
            runOnUiThread(() -> {
                imgTalk.setImageResource(R.drawable.icon_mic_ok);
                imgTalkLand.setImageResource(R.drawable.icon_mic_ok);
            });
        }
    }

    /**
     * Returns the current time as wall-clock text in the given zone, as yyyy-MM-dd HH:mm:ss. The
     * current instant is formatted in GMT and then converted by utc2Local.
     */
    public static String
    Local2UTC(TimeZone timeZone)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String utcTime = sdf.format(new Date());
        return utc2Local(utcTime, timeZone);
    }
    /**
     * Parses a yyyy-MM-dd HH:mm:ss string as UTC and formats the same instant in the given zone.
     * Example: a time part of 10:00:00 becomes 18:00:00 for a GMT+08:00 zone.
     */
    public static String utc2Local(String utcTime, TimeZone timeZone) {
        SimpleDateFormat utcFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utcFormater.setTimeZone(TimeZone.getTimeZone("UTC"));//時區定義並進行時間獲取

        Date gpsUTCDate = null;
        try {
            gpsUTCDate = utcFormater.parse(utcTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat localFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        localFormater.setTimeZone(timeZone);

        return localFormater.format(gpsUTCDate.getTime());
    }

    /**
     * Gateway time plus the time counted by the timer, in milliseconds: deviceTime 1000 s and
     * msTime 1500 ms give 1,001,500 ms.
     */
    private String getCurrentTime() {
        return currentTimeParse(deviceTime * 1000 + msTime);
    }

    /**
     * Formats in the device's default zone. parseTimeInfo also parses in that zone, so the text
     * repeats the gateway's wall time plus the elapsed ticks.
     */
    private static String currentTimeParse(long time) {
        Date date = new Date(time);
        SimpleDateFormat dFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return dFormat.format(date);
    }

    /**
     * Sends getParam to the gateway's time.cgi through webAPIDigest and sets timeInfo, so a later
     * cmd 3 message, when no direction or IR request is pending, is parsed as time. The URL joins
     * mP2PServer and mLocalPort directly.
     */
    private void getDeviceTime() {
        String domain = "http://";
        String cgi = "/cgi-bin/time.cgi";
        String url = domain + gatewayItem.mP2PServer + gatewayItem.mLocalPort + cgi;

        String jsonCmd = "{\"command\":\"getParam\"}";
        timeInfo = true;
        eBEE_gateway.webAPIDigest.requestCommand(url, jsonCmd,
                getResources().getInteger(R.integer.retry_connect));

    }

    /**
     * Expects status "succeed" and data.cur_datetime written as yyyy-MM-dd-HH-mm-ss. On success
     * deviceTime becomes whole seconds and msTime restarts at 0; any other status or a parse error
     * leaves the clock as it was.
     */
    private void parseTimeInfo(String info) {
        try {
            JSONObject jsonObject = new JSONObject(info);
            String status = jsonObject.getString("status");
            if (status.equals("succeed")) {
                JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                String cur_datetime = jsonObjectData.getString("cur_datetime");

                SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                try {
                    deviceTime = formater.parse(cur_datetime).getTime() / 1000;
                    msTime = 0;
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "deviceTime: " + deviceTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads force_day_night_mode from an IR reply, writes the updated gateway back into both
     * BltcHomeActivity collections under this screen's position and DID, and redraws the IR icon.
     */
    private void parseIRInfo(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            eBEE_gateway.mForce_day_night_mode = jsonObject.getInt("force_day_night_mode");

            BltcHomeActivity.mGatewayItems.set(eBEE_position, eBEE_gateway);
            BltcHomeActivity.mGatewayMap.put(eBEE_gateway.mDID, eBEE_gateway);
            setIRChange(eBEE_gateway.mForce_day_night_mode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown when a light control is used while the gateway is in pair mode. The shared
     * dialogConfirm receives a new title, buttons and listener on every call, and it is not shown
     * once the activity is finishing.
     */
    public void showInPairModeConfig() {
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setButtonName(getString(R.string.ebee_alert_pair_mode_confirm), getString(R.string.button_cancel));
        dialogConfirm.setMessage(String.format(getString(R.string.ebee_alert_in_pair_mode), gatewayItem.mName));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                // The positive button exits pair mode while the gateway is still in it. In every
                // case it closes the dialog.
                if (gatewayItem.mIsPairMode) {
                    gatewayItem.socketConnect.exitPairMode();
                }
                runOnUiThread(() -> {
                    dialogConfirm.dismiss();
                });
            }

            @Override
            public void onNegativeButtonClick(View v) {
                runOnUiThread(() -> {
                    dialogConfirm.dismiss();
                });
            }
        });
        if (!isFinishing()) {
            runOnUiThread(() -> dialogConfirm.show());
        }
    }

    /**
     * Same dialog for OTA mode; the positive button closes it and opens BltcLightMeshOTAActivity
     * with this gateway's position.
     */
    public void showInOTAModeConfig() {
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setMessage(String.format(getString(R.string.ebee_alert_ota), gatewayItem.mName));
        dialogConfirm.setButtonName(getString(R.string.button_check_progress), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {

                runOnUiThread(() -> {
                    dialogConfirm.dismiss();
                });
                Intent intent = new Intent(BltcGatewayViewActivity.this, BltcLightMeshOTAActivity.class);
                intent.putExtra("POSITION", eBEE_position);
                startActivity(intent);
            }

            @Override
            public void onNegativeButtonClick(View v) {
                runOnUiThread(() -> {
                    dialogConfirm.dismiss();
                });
            }
        });
        if (!isFinishing()) {
            runOnUiThread(() -> dialogConfirm.show());
        }
    }

    /**
     * Releases the fragment's player right away and posts viewDestory, which runs on the handler
     * after onDestroy has returned.
     */
    @Override
    protected void onDestroy() {
        busyDialogDismiss();
        runOnUiThread(() -> {
            dialogConfirm.dismiss();
            recordDialogMessage.dismiss();
            recordDialogMessage.dismiss();
        });

        BltcFisheyeFragment.getInstance().release();
        handler.post(() -> {
            BltcFisheyeFragment.getInstance().viewDestory();
        });
        super.onDestroy();
    }

    /**
     * destroy = true keeps the timer from restarting a stream that stops while the screen is not
     * in front; onResume clears it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        destroy = true;

        hideLightSetting();
    }


    /**
     * Stops the timer chain together with the player; onResume posts the timer again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        handlerTimer.removeCallbacks(timerRun);
        if (BltcFisheyeFragment.getInstance().IsMediaExist()) {
            BltcFisheyeFragment.getInstance().setMediaPlayerStop();
        }
    }

    /**
     * When orientationChange is true, the new layout is applied at once, and because the flag is
     * already false the fragment receives the new size. The orientation is then locked to the
     * current side, and 3.5 s later orientationRunnable unlocks it and sets the flag again.
     * Configuration changes inside that window only log.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ShowMessenge.DbgLog(getClass().getSimpleName(), "onConfigurationChanged");
        // Created once and reused. It reapplies the layout for the orientation the device ends up
        // in, with orientationChange already true, so the fragment is not resized a second time.
        if (orientationRunnable == null) {
            orientationRunnable = () -> {
                ShowMessenge.DbgLog("BltcGatewayViewActivity", "orientationChange true 3 sec");
                orientationChange = true;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ShowMessenge.DbgLog("BltcGatewayViewActivity", "orientationRunnable landscape");
                    landViewChange();
                } else {
                    ShowMessenge.DbgLog("BltcGatewayViewActivity", "orientationRunnable portrait");
                    ViewChange();
                }
            };
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏
            ShowMessenge.DbgLog(getClass().getSimpleName(), "landscape");
            if (orientationChange) {
                orientationChange = false;

                landViewChange();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                handler.postDelayed(orientationRunnable, 3500);
            }


        } else {
            // 竖屏
            ShowMessenge.DbgLog(getClass().getSimpleName(), "portrait");
            if (orientationChange) {
                orientationChange = false;
                ViewChange();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                handler.postDelayed(orientationRunnable, 3500);
            }

        }
    }

    private Runnable orientationRunnable;

    @Override
    public void onWindowFocusChanged(boolean primary) {
        super.onWindowFocusChanged(primary);
    }

    /**
     * Resets the light and mic icons; the camera icon stays pressed while a snapshot is pending.
     */
    private void imageClear() {

        runOnUiThread(() -> {
                    imgLight.setImageResource(R.drawable.icon_light_setting);
                    imgMic.setImageResource(R.drawable.icon_mic);
                    imgLightLand.setImageResource(R.drawable.icon_light_setting_l);
                    imgMicLand.setImageResource(R.drawable.icon_mic_l);
                    if (camera) {
                        imgCamera.setImageResource(R.drawable.icon_camera_press);
                        imgCameraLand.setImageResource(R.drawable.icon_camera_press_l);
                    } else {
                        imgCamera.setImageResource(R.drawable.icon_camera);
                        imgCameraLand.setImageResource(R.drawable.icon_camera_l);
                    }
                }
        );
    }

    /**
     * Opens the settings screen for this gateway's position; onActivityResult handles the return.
     */
    private void startGatewaySetting() {
        Intent intent = new Intent(this, BltcGatewaySettingActivity.class);
        intent.putExtra("POSITION", eBEE_position);
        startActivityForResult(intent, GATEWAY_VIEW);
    }

    /**
     * On return from settings the timer is stopped, and a player in state 5 is restarted with the
     * layout measured again. The fragment is then hidden until goSetting and a Playing tick show
     * it again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GATEWAY_VIEW) {
            handlerTimer.removeCallbacks(timerRun);
            destroy = false;
            activityResult = true;
            // 5: media stopped
            if (BltcFisheyeFragment.getInstance().getMediaState() == 5) {
                BltcFisheyeFragment.getInstance().restartPlay(eBEE_gateway, stream_url);
                viewOrientation();
                busyDialogShow();
            }
            ShowMessenge.DbgLog(getClass().getSimpleName(), "Fragment INVISIBLE");
            BltcFisheyeFragment.getInstance().setViewVisibility(View.INVISIBLE);
            fragment.setVisibility(View.INVISIBLE);
            // After 2 s goSetting lets the next Playing tick reveal the fragment, which adds
            // another 2 s; timerRun is posted at once so state polling resumes immediately.
            Runnable invisibleRunnable = () -> {
                goSetting = true;
            };
            mHandler.postDelayed(invisibleRunnable, 2000);
            handlerTimer.post(timerRun);
        }
    }


    /**
     * Opens the light panel. Power comes from the first node's isPowerOn, the main icons are
     * hidden, the colour temperature bar is hidden for type "1", and the bars are refreshed from
     * the first node unless the user is holding them. The panel is reopened by node callbacks as
     * long as showFloatView stays true.
     */
    private void addLightSetting() {
        showFloatView = true;
        if (gatewayItem.socketConnect.NODES.get(0).isPowerOn) {
            power = 1;
        } else {
            power = 0;
        }

        runOnUiThread(() -> {
            iconSetVisibility(View.INVISIBLE);
            layoutFloatView.setVisibility(View.VISIBLE);
            switch (gatewayItem.mType) {
                case "1":
                    brightnessAndColorTemperature.setCtVisibility(View.INVISIBLE);
                    break;
                default:
                    brightnessAndColorTemperature.setCtVisibility(View.VISIBLE);
                    break;
            }
            meshId = gatewayItem.mId;

            if (brightnessPress == false) {
                // With the light off, brightness is written only when the node reports 0;
                // otherwise the bar keeps its position.
                if (power == 0) {
                    if (gatewayItem.socketConnect.NODES.get(0).brightness == 0) {
                        currentBrightness = gatewayItem.socketConnect.NODES.get(0).brightness;
                        brightnessAndColorTemperature.setBrightness(currentBrightness);
                    }
                } else {
                    currentBrightness = gatewayItem.socketConnect.NODES.get(0).brightness;
                    brightnessAndColorTemperature.setBrightness(currentBrightness);
                }
            }
            if (colorTemperaturePress == false) {
                currentCt = gatewayItem.socketConnect.NODES.get(0).ct;
                brightnessAndColorTemperature.setTemperature(currentCt);
            }
        });

        setPower(power);
    }

    /**
     * Closes the light panel and restores the icons; with showFloatView false, node callbacks no
     * longer reopen it.
     */
    private void hideLightSetting() {
        showFloatView = false;
        Runnable hideRun = () -> {
            layoutFloatView.setVisibility(View.INVISIBLE);
            iconSetVisibility(View.VISIBLE);
        };
        runOnUiThread(hideRun);
    }

    /**
     * Chooses the power icon. A night-light or alert-light event forces the pressed icon;
     * otherwise pressed means power 1.
     */
    private void setPower(int power) {
        if (gatewayItem.mEventLightON) {
            runOnUiThread(() -> {
                imgLightPower.setImageResource(R.drawable.cl_power_press);
            });
            return;
        }
        if (gatewayItem.mNightLight) {
            runOnUiThread(() -> {
                imgLightPower.setImageResource(R.drawable.cl_power_press);
            });
            return;
        }
        if (power == 1) {
            runOnUiThread(() -> {
                imgLightPower.setImageResource(R.drawable.cl_power_press);
            });
        } else {
            runOnUiThread(() -> {
                imgLightPower.setImageResource(R.drawable.cl_power);
            });
        }
    }

    /**
     * Shows the transition icon while a power command is pending, cl_power_change when switching
     * on and cl_power_press_change when switching off; the next setPower call replaces it.
     */
    private void setPowerProcess(boolean on) {
        if (on) {
            runOnUiThread(() -> {
                imgLightPower.setImageResource(R.drawable.cl_power_change);
            });
        } else {
            runOnUiThread(() -> {
                imgLightPower.setImageResource(R.drawable.cl_power_press_change);
            });
        }
    }

    /**
     * Non-"Z" hardware toggles the view mode button (which stays hidden in direction 1) and the
     * direction button; "Z" toggles only the IR button.
     */
    private void iconSetVisibility(int visibility) {
        runOnUiThread(() -> {
            if (!HWVER.equals("Z")) {
                if (eBEE_gateway.mLen_V_Direct != 1) {
                    imgViewMode.setVisibility(visibility);
                }
                imgScreenOrientation.setVisibility(visibility);
            } else {
                imgIR.setVisibility(visibility);
            }

        });
    }

    /**
     * Slider moves send nothing while the gateway is in pair or OTA mode; the matching dialog
     * opens instead. The press flag is set first, so incoming node updates do not move the bar
     * under the finger.
     */
    private void setOnChangedListener() {
        onChangedListener = new BrightnessAndColorTemperature.OnChangedListener() {
            @Override
            public void brightnessChanged(int brightness) {
                brightnessPress = true;
                currentBrightness = brightness;
                if (eBEE_gateway.mIsPairMode) {
                    showInPairModeConfig();
                } else if (eBEE_gateway.mIsOTAMode) {
                    showInOTAModeConfig();
                } else {
                    updateBrightness(brightness);
                }
            }

            @Override
            public void temperatureChanged(int ct) {
                colorTemperaturePress = true;
                currentCt = ct;
                if (eBEE_gateway.mIsPairMode) {
                    showInPairModeConfig();
                } else if (eBEE_gateway.mIsOTAMode) {
                    showInOTAModeConfig();
                } else {
                    updateCT(ct);
                }
            }
        };
    }

    /**
     * If the light is off, power is switched on first and the brightness follows 1 s later;
     * otherwise it is sent at once. power is copied into gatewayItem.mPower before the check.
     */
    private void updateBrightness(int lux) {
        gatewayItem.mPower = power;
        if (gatewayItem.mPower == 0) {
            gatewayItem.socketConnect.setNodePOW(meshId, true);
            setPowerProcess(true);
            handler.postDelayed(
                    () -> {
                        gatewayItem.socketConnect.setNodeLUX(meshId, lux);
                    }, 1000
            );
        } else {
            gatewayItem.socketConnect.setNodeLUX(meshId, lux);
        }
    }

    /**
     * Same sequence for colour temperature: switch on first and send the value 1 s later when
     * power is 0.
     */
    private void updateCT(int temperature) {
        gatewayItem.mPower = power;
        if (gatewayItem.mPower == 0) {
            gatewayItem.socketConnect.setNodePOW(meshId, true);
            setPowerProcess(true);
            handler.postDelayed(
                    () -> gatewayItem.socketConnect.setNodeCT(meshId, temperature)
                    , 1000);

        } else {
            gatewayItem.socketConnect.setNodeCT(meshId, temperature);
        }
    }

    /**
     * Every button except the power button first resets the icons and closes the light panel.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.light_power) {
            imageClear();
            hideLightSetting();
        }
        switch (v.getId()) {
            case R.id.gateway_name:
            case R.id.gateway_name_land:
            {
                // Tapping the gateway name stops the stream and calls playView 3 s later.
                BltcFisheyeFragment.getInstance().setMediaPlayerStop();
                handler.postDelayed(() -> {
                    BltcFisheyeFragment.getInstance().playView();
                }, 3000);
                break;
            }
            case R.id.image_back:
            case R.id.image_back_land: {
                // The pause and stop runnable is posted first and endRun after it with no delay.
                // Messages due at the same time run in posting order, so the stream is stopped
                // before the busy dialog is dismissed and the screen finishes with RESULT_OK.
                handler.post(() -> {
                    destroy = true;
                    BltcFisheyeFragment.getInstance().viewPause();
                    BltcFisheyeFragment.getInstance().setMediaPlayerStop();
                    hideLightSetting();
                    busyDialogShow();
                });
                Runnable endRun = () -> {
                    busyDialogDismiss();
                    setResult(RESULT_OK);
                    finish();
                };
                handler.postDelayed(endRun, 0);
            }
            break;

            case R.id.image_light:
            case R.id.image_light_land: {
                if (eBEE_gateway.mIsPairMode) {
                    showInPairModeConfig();
                    break;
                }

                if (eBEE_gateway.mIsOTAMode) {
                    showInOTAModeConfig();
                    break;
                }

                // lightSetting is true while the panel is closed; a tap flips it and opens or
                // closes the panel, and onTouch sets it back to true when the user touches
                // outside.
                if (lightSetting) {
                    lightSetting = false;
                    runOnUiThread(() -> {
                        imgLight.setImageResource(R.drawable.icon_light_setting_press);
                        imgLightLand.setImageResource(R.drawable.icon_light_setting_press_l);
                    });
                    addLightSetting();
                } else {
                    lightSetting = true;
                    runOnUiThread(() -> {
                        imgLight.setImageResource(R.drawable.icon_light_setting);
                        imgLightLand.setImageResource(R.drawable.icon_light_setting_l);
                    });
                    hideLightSetting();
                }
            }
            break;

            case R.id.light_power: {
                if (eBEE_gateway.mIsPairMode) {
                    showInPairModeConfig();
                    break;
                }

                if (eBEE_gateway.mIsOTAMode) {
                    showInOTAModeConfig();
                    break;
                }

                // The toggle acts on the last known power; switching off also clears
                // brightnessPress, so the next node update can move the bar.
                if (this.power == 1) {
                    setPowerProcess(false);
                    brightnessPress = false;
                    gatewayItem.socketConnect.setNodePOW(meshId, false);
                } else {
                    setPowerProcess(true);
                    gatewayItem.socketConnect.setNodePOW(meshId, true);
                }
            }
            break;

            case R.id.image_mic:
            case R.id.image_mic_land: {
                runOnUiThread(() -> {
                    imgMic.setImageResource(R.drawable.icon_mic_press);
                    imgMicLand.setImageResource(R.drawable.icon_mic_press_l);
                });
                Toast.makeText(mContext, "Start Mic", Toast.LENGTH_SHORT).show();
            }
            break;

            case R.id.image_camera:
            case R.id.image_camera_land:
                // camera stays true until the snapshot is saved or fails, so taps in between are
                // ignored.
                if (!camera) {
                    camera = true;

                    BltcFisheyeFragment.getInstance().takeSnapshot();
                    runOnUiThread(() -> {
                        imgCamera.setImageResource(R.drawable.icon_camera_press);
                        imgCameraLand.setImageResource(R.drawable.icon_camera_press_l);
                    });
                }
                break;

            case R.id.image_view_mode:
                runOnUiThread(() -> {
                    mViewModeMenu.show(v);
                });

                break;
            case R.id.image_screen_orientation:
                runOnUiThread(() -> {
                    mScreenOrientationMenu.show(v);
                });
                break;
            case R.id.image_ir:
                setIRStatus(irStatus);
                break;
            case R.id.image_video:
            case R.id.image_video_land:

                // Record toggle. A recording shorter than 5 s counts as failed, because
                // recordRunnable sets record_succeed only 5 s after the start. Example: stopping
                // after 3 s calls recordStop(false) and shows the failure dialog; stopping after 6
                // s calls recordStop(true) and shows the busy dialog until the file scan
                // completes.
                video_click = !video_click;
                if (video_click) {
                    Log.d("tttt", "錄像開始11111111");

                    BltcFisheyeFragment.getInstance().recordStart();
                    record_succeed = false;
                    if (recordRunnable == null) {
                        recordRunnable = () -> {
                            record_succeed = true;
                        };
                    }
                    handler.postDelayed(recordRunnable, 5000);
                    runOnUiThread(() -> {
                        ShowMessenge.showToastMessengeSHORT(this, getString(R.string.gateway_rtsp_record_start));
                        imgVideo.setImageResource(R.drawable.icon_video_on);
                        imgVideoLand.setImageResource(R.drawable.icon_video_on_l);
                    });
                } else {
                    Log.d("tttt", "錄像開始22222222");
                    BltcFisheyeFragment.getInstance().recordStop(record_succeed);
                    runOnUiThread(() -> {
                        imgVideo.setImageResource(R.drawable.icon_video_off);
                        imgVideoLand.setImageResource(R.drawable.icon_video_off_l);
                    });
                    if (!record_succeed) {
                        Log.d("tttt", "錄像失敗");
                        showRecordFailed();
                    } else {
                        Log.d("tttt", "錄像成功轉圈圈");
                        busyDialogShow();
                    }

                    handler.removeCallbacks(recordRunnable);
                }

                break;


            case R.id.image_sound:
            case R.id.image_sound_land:
                // voice is static and read on every timer tick, so the new volume is also
                // reapplied while the stream plays.
                voice = !voice;

                if (voice) {
                    runOnUiThread(() -> {
                        imgSound.setImageResource(R.drawable.icon_voice_on);
                        imgSoundLand.setImageResource(R.drawable.icon_voice_on_l);
                    });
                    BltcFisheyeFragment.getInstance().setMediaPlayerVolume(100);
                } else {
                    runOnUiThread(() -> {
                        imgSound.setImageResource(R.drawable.icon_voice_off_n);
                        imgSoundLand.setImageResource(R.drawable.icon_voice_off_n_l);
                    });
                    BltcFisheyeFragment.getInstance().setMediaPlayerVolume(0);
                }
                break;
            case R.id.image_setting:
                startGatewaySetting();
                break;
        }
    }

    /**
     * Any touch down outside the light panel closes it and resets the light icon; returning false
     * lets the touched view still handle the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (v.getId() != R.id.layout_float_view) {
                hideLightSetting();
                runOnUiThread(() -> {
                    imgLight.setImageResource(R.drawable.icon_light_setting);
                    imgLightLand.setImageResource(R.drawable.icon_light_setting_l);
                });
                lightSetting = true;
            }
        }
        return false;
    }

    private Runnable pressBrRunnable;
    private Runnable pressCtRunnable;

    /**
     * The press flags keep incoming node updates from moving a bar the user is touching. Each flag
     * is set on bar down and cleared 2 s after bar up, and a new press within those 2 s cancels
     * the pending clear.
     */
    private void setTouchEventListener() {
        touchEventListener = event -> {
            if (pressBrRunnable == null) {
                pressBrRunnable = () -> {
                    brightnessPress = false;
                };
            }
            if (pressCtRunnable == null) {
                pressCtRunnable = () -> {
                    colorTemperaturePress = false;
                };
            }
            switch (event) {
                case BRIGHTNESS_BAR_DOWN:
                    handler.removeCallbacks(pressBrRunnable);
                    brightnessPress = true;
                    break;
                case BRIGHTNESS_BAR_UP:
                    handler.postDelayed(pressBrRunnable, 2000);
                    break;
                case TEMPERATURE_BAR_DOWN:
                    handler.removeCallbacks(pressCtRunnable);
                    colorTemperaturePress = true;
                    break;
                case TEMPERATURE_BAR_UP:
                    handler.postDelayed(pressCtRunnable, 2000);
                    break;
                default:
                    break;
            }
        };
    }

    private Runnable recordRunnable;

    /**
     * Shown when a recording is stopped before 5 s have passed; the button only dismisses it.
     */
    private void showRecordFailed() {
        recordDialogMessage.setTitle(getString(R.string.ebee_warning_title));
        recordDialogMessage.setMessage(getString(R.string.gateway_rtsp_record_alert));
        recordDialogMessage.setButtonName(getString(R.string.button_i_know));
        recordDialogMessage.setOnButtonClickListener(view -> {
            runOnUiThread(() -> {
                recordDialogMessage.dismiss();
            });
        });
        runOnUiThread(() -> {
            recordDialogMessage.show();
        });
    }

    /**
     * Opens the busy dialog only when it is not already counted as open and no disconnect dialog
     * is up; repeated calls while it is open do nothing, so one dismiss closes it.
     */
    private void busyDialogShow() {
        if (busyCount == 0 && dialogmsgCnt == 0 && !disconnectDialogShow) {
            busyCount++;
            if (!isFinishing()) {
                runOnUiThread(() -> busyDialog.show());
            }
        }
    }

    /**
     * Does nothing when the dialog is not counted as open, so the extra dismiss calls from every
     * Playing tick have no effect.
     */
    private void busyDialogDismiss() {
        if (busyCount > 0) {
            busyCount--;
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }

    /**
     * Back runs the same leave sequence as the back buttons, and the volume keys adjust the music
     * stream with the system volume UI. Every key returns true, so no key reaches the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            handler.post(() -> {
                destroy = true;
                BltcFisheyeFragment.getInstance().viewPause();
                BltcFisheyeFragment.getInstance().setMediaPlayerStop();
                hideLightSetting();
                busyDialogShow();
            });
            Runnable endRun = () -> {
                busyDialogDismiss();
                setResult(RESULT_OK);
                finish();
            };
            handler.postDelayed(endRun , 0);
        }
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (mAudioManager != null) {
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);//降低音量
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (mAudioManager != null) {
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);//提高音量
                }
                return true;
        }
        return true;
    }

    /**
     * Reads POSITION, HWVER and IR from the intent and resets static and instance state before
     * binding views. HWVER "1" sets the fisheye radius to 880 and renders at 1530×1530; any other
     * value renders at 1920×1920.
     */
    private void initialView() {
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        HWVER = getIntent().getStringExtra("HWVER");
        ShowMessenge.DbgLog(getClass().getSimpleName(), "HWVER: " + HWVER);
        if (FisheyeSDK.isInitialize()) {
            switch (HWVER) {
                case "1":
                    FisheyeSDK.Configuration configuration = FisheyeSDK.getConfiguration();
                    configuration.radius = 880;
                    FisheyeSDK.initialize(configuration);
                    BltcVideoRenderer.setWidthHeight(1530, 1530);
                    break;
                default:
                    BltcVideoRenderer.setWidthHeight(1920, 1920);
                    break;
            }

        } else {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "configuration is null");
        }


        irStatus = getIntent().getIntExtra("IR", 0);
        ShowMessenge.DbgLog(getClass().getSimpleName(), "irStatus: " + irStatus);
        BltcFisheyeFragment.getInstance().setHWVER(HWVER);

        // The static flags are reset here because they would otherwise carry values from an
        // earlier instance of this screen.
        disconnect = false;
        record_succeed = false;
        disconnectDialogShow = false;
        destroy = false;
        busyCount = 0;
        dialogmsgCnt = 0;
        brightnessPress = false;
        colorTemperaturePress = false;
        showFloatView = false;
        micpress = false;
        // orientationChange starts true, so the first layout from viewOrientation does not resize
        // the fragment, and the first rotation is accepted by onConfigurationChanged.
        orientationChange = true;
        currentOrientation = -1;
        mContext = this;
        timeInfo = false;
        goSetting = false;
        deviceTime = 0;
        activityResult = false;
        irClick = false;
        sendViewDirect = false;

        fragment = findViewById(R.id.video_fragment);
        timeTxv = findViewById(R.id.time_txv);
        mediaTxv = findViewById(R.id.media_status_txv);
        gatewayName = findViewById(R.id.gateway_name);
        gatewayName.setOnClickListener(this);
        ImageView imgBack = findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);
        layoutButton = findViewById(R.id.layout_icon_button);
        imgLight = findViewById(R.id.image_light);
        imgLight.setOnClickListener(this);
        imgMic = findViewById(R.id.image_mic);
        imgMic.setOnClickListener(this);
        imgCamera = findViewById(R.id.image_camera);
        imgCamera.setOnClickListener(this);
        imgVideo = findViewById(R.id.image_video);
        imgVideo.setOnClickListener(this);
        imgVideo.setOnTouchListener(this);
        imgSound = findViewById(R.id.image_sound);
        imgSound.setOnClickListener(this);
        imgSound.setOnTouchListener(this);

        imgTalk = findViewById(R.id.icon_mic);
        imgTalkLand = findViewById(R.id.icon_mic_land);
        imgTalk.setVisibility(View.INVISIBLE);
        imgTalkLand.setVisibility(View.INVISIBLE);

        initViewLand();

        imgIR = findViewById(R.id.image_ir);
        imgIR.setOnClickListener(this);
        imgViewMode = findViewById(R.id.image_view_mode);
        imgViewMode.setOnClickListener(this);
        imgScreenOrientation = findViewById(R.id.image_screen_orientation);
        imgScreenOrientation.setOnClickListener(this);

        findViewById(R.id.image_setting).setOnClickListener(this);

        imgLightPower = findViewById(R.id.light_power);
        imgLightPower.setOnClickListener(this);
        layoutFloatView = findViewById(R.id.layout_float_view);
        layoutFloatView.setOnTouchListener(this);
        layoutFloatView.setVisibility(View.INVISIBLE);

        layoutLabel = findViewById(R.id.layout_label);

        subLayout = findViewById(R.id.sub_brightness_and_temperature);
        brightnessAndColorTemperature = new BrightnessAndColorTemperature();
        brightnessAndColorTemperature.initView(subLayout);
        brightnessAndColorTemperature.setBrightnessBubbleOff();
        setOnChangedListener();
        brightnessAndColorTemperature.setOnChangedListener(onChangedListener);
        setTouchEventListener();
        brightnessAndColorTemperature.setOnTouchEventListener(touchEventListener);

        RelativeLayout notFloatView = findViewById(R.id.layout_not_float_view);
        notFloatView.setOnTouchListener(this);

        if (voice) {
            imgSound.setImageResource(R.drawable.icon_voice_on);
        } else {
            imgSound.setImageResource(R.drawable.icon_voice_off_n);
        }
        // For "Z" hardware, touches on the video go to the fragment's texture view handler, and
        // the IR button replaces the view mode and direction buttons, starting from the IR mode
        // passed in the intent.
        if (HWVER.equals("Z")) {
            fragment.setOnTouchListener((view, event) -> BltcFisheyeFragment.getInstance().textureViewOnTouch(view, event));
            imgViewMode.setVisibility(View.INVISIBLE);
            imgScreenOrientation.setVisibility(View.INVISIBLE);
            imgIR.setVisibility(View.VISIBLE);
            setIRChange(irStatus);
        }
    }

    /**
     * Sends the next IR mode in the cycle, for example a tap in IR_DAY (2) sends 0. irClick blocks
     * further taps until ebee_notifyChange consumes a reply for it.
     */
    private void setIRStatus(int irStatus) {
        if (!irClick) {
            irClick = true;
            switch (irStatus) {
                case IR_AUTO:
                    setIR(IR_LIGHT);
                    break;
                case IR_LIGHT:
                    setIR(IR_DAY);
                    break;
                case IR_DAY:
                    setIR(IR_AUTO);
                    break;
            }
        }
    }

    /**
     * Stores the mode and sets its icon; values other than 0, 1 and 2 leave both unchanged.
     */
    private void setIRChange(int irStatus) {
        switch (irStatus) {
            case IR_AUTO:
                this.irStatus = IR_AUTO;
                runOnUiThread(() -> imgIR.setImageResource(R.drawable.ir_auto_orange));
                break;
            case IR_LIGHT:
                this.irStatus = IR_LIGHT;
                runOnUiThread(() -> imgIR.setImageResource(R.drawable.ir_light));
                break;
            case IR_DAY:
                this.irStatus = IR_DAY;
                runOnUiThread(() -> imgIR.setImageResource(R.drawable.ir_day));
                break;
        }
    }

    /**
     * Posts the IR mode to config.cgi together with fixed values for the eight ir_led_* and
     * ir_cut_* fields, each set to 4 or 7.
     */
    private void setIR(int status) {

        String domain = "http://";
        String cgi = "/cgi-bin/config.cgi";
        String url = domain + gatewayItem.mP2PServer + gatewayItem.mLocalPort + cgi;

        // Example: status 1 yields
        // {"force_day_night_mode":1,"ir_led_w_light_on":4,...,"ir_cut_wo_light_off":7}.
        String jsonCmd = "{\"force_day_night_mode\":" + status + "," +
                "\"ir_led_w_light_on\":" + 4 + "," +
                "\"ir_led_w_light_off\":" + 7 + "," +
                "\"ir_led_wo_light_on\":" + 4 + "," +
                "\"ir_led_wo_light_off\":" + 7 + "," +
                "\"ir_cut_w_light_on\":" + 4 + "," +
                "\"ir_cut_w_light_off\":" + 7 + "," +
                "\"ir_cut_wo_light_on\":" + 4 + "," +
                "\"ir_cut_wo_light_off\":" + 7 + "" +
                "}";

        eBEE_gateway.webAPIDigest.requestCommand(url, jsonCmd,
                getResources().getInteger(R.integer.retry_connect));
    }

    /**
     * Sends len_v_direct to config.cgi. sendViewDirect blocks further sends until
     * ebee_notifyChange consumes a reply, and that reply is then dropped.
     */
    private void setViewDirect(int len_v_dir) {
        if (!sendViewDirect) {
            String domain = "http://";
            String cgi = "/cgi-bin/config.cgi";
            String url = domain + gatewayItem.mP2PServer + gatewayItem.mLocalPort + cgi;
            String jsonCmd = "{\"len_v_direct\":" + len_v_dir + "}";
            sendViewDirect = true;
            eBEE_gateway.webAPIDigest.requestCommand(url, jsonCmd,
                    getResources().getInteger(R.integer.retry_connect));
        }
    }

    /**
     * Binds the landscape copies of the header and buttons; they share this activity's click and
     * touch listeners with the portrait copies.
     */
    private void initViewLand() {
        gatewayNameLand = findViewById(R.id.gateway_name_land);
        gatewayNameLand.setOnClickListener(this);
        imgBackLand = findViewById(R.id.image_back_land);
        imgBackLand.setOnClickListener(this);
        imgLightLand = findViewById(R.id.image_light_land);
        imgLightLand.setOnClickListener(this);
        imgMicLand = findViewById(R.id.image_mic_land);
        imgMicLand.setOnClickListener(this);
        imgCameraLand = findViewById(R.id.image_camera_land);
        imgCameraLand.setOnClickListener(this);
        imgVideoLand = findViewById(R.id.image_video_land);
        imgVideoLand.setOnClickListener(this);
        imgVideoLand.setOnTouchListener(this);
        imgSoundLand = findViewById(R.id.image_sound_land);
        imgSoundLand.setOnClickListener(this);
        imgSoundLand.setOnTouchListener(this);

        layoutButtonLand = findViewById(R.id.layout_icon_button_land);

        timeTxvLand = findViewById(R.id.time_txv_land);

    }

    /**
     * Switches to the landscape layout: the portrait label, clock and button row are removed, the
     * landscape copies are shown, the floating controls are pinned to the bottom, and the window
     * goes fullscreen. For "Z" hardware the video is centred without the above and below anchors.
     */
    private void landViewChange() {
        orientation = LANDSCAPE;
        runOnUiThread(() -> {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgViewMode.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            imgViewMode.setLayoutParams(layoutParams);

            layoutParams = (RelativeLayout.LayoutParams) layoutFloatView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutFloatView.setLayoutParams(layoutParams);

            layoutParams = (RelativeLayout.LayoutParams) mediaTxv.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
            mediaTxv.setLayoutParams(layoutParams);

            layoutButtonLand.setVisibility(View.VISIBLE);
            timeTxvLand.setVisibility(View.VISIBLE);
            gatewayNameLand.setVisibility(View.VISIBLE);
            imgBackLand.setVisibility(View.VISIBLE);

            layoutLabel.setVisibility(View.GONE);
            timeTxv.setVisibility(View.GONE);
            layoutButton.setVisibility(View.GONE);

            if (HWVER.equals("Z")) {
                RelativeLayout.LayoutParams layoutParamsTexture = (RelativeLayout.LayoutParams) fragment.getLayoutParams();
                layoutParamsTexture.removeRule(RelativeLayout.ABOVE);
                layoutParamsTexture.removeRule(RelativeLayout.BELOW);
                layoutParamsTexture.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                layoutParamsTexture.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                fragment.setLayoutParams(layoutParamsTexture);

                RelativeLayout.LayoutParams layoutParamsIR = (RelativeLayout.LayoutParams) imgIR.getLayoutParams();
                layoutParamsIR.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                imgIR.setLayoutParams(layoutParamsIR);
            }
            layoutParams = (RelativeLayout.LayoutParams) imgScreenOrientation.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.layout_icon_button_land);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            imgScreenOrientation.setLayoutParams(layoutParams);

            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // The fragment receives the landscape size only when orientationChange is false, that
            // is, during a rotation accepted by onConfigurationChanged.
            if(orientationChange == false) {
                BltcFisheyeFragment.getInstance().orientationChange(landWidth, landHeight, LANDSCAPE);
            }
        });
    }

    /**
     * Reverse of landViewChange: the portrait label, clock and buttons return, the controls leave
     * the bottom edge, and fullscreen is cleared. For "Z" hardware the video is anchored between
     * the label and the button row.
     */
    private void ViewChange() {
        orientation = PORTRAIT;
        runOnUiThread(() -> {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgViewMode.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            imgViewMode.setLayoutParams(layoutParams);

            layoutParams = (RelativeLayout.LayoutParams) imgScreenOrientation.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.LEFT_OF);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            imgScreenOrientation.setLayoutParams(layoutParams);

            layoutParams = (RelativeLayout.LayoutParams) layoutFloatView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            layoutFloatView.setLayoutParams(layoutParams);

            layoutParams = (RelativeLayout.LayoutParams) mediaTxv.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
            mediaTxv.setLayoutParams(layoutParams);

            layoutButtonLand.setVisibility(View.GONE);
            timeTxvLand.setVisibility(View.GONE);
            gatewayNameLand.setVisibility(View.GONE);
            imgBackLand.setVisibility(View.GONE);

            layoutLabel.setVisibility(View.VISIBLE);
            timeTxv.setVisibility(View.VISIBLE);
            layoutButton.setVisibility(View.VISIBLE);

            if (HWVER.equals("Z")) {
                RelativeLayout.LayoutParams layoutParamsTexture = (RelativeLayout.LayoutParams) fragment.getLayoutParams();
                layoutParamsTexture.addRule(RelativeLayout.ABOVE, R.id.layout_icon_button);
                layoutParamsTexture.addRule(RelativeLayout.BELOW, R.id.layout_label);
                layoutParamsTexture.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                layoutParamsTexture.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                fragment.setLayoutParams(layoutParamsTexture);

                RelativeLayout.LayoutParams layoutParamsIR = (RelativeLayout.LayoutParams) imgIR.getLayoutParams();
                layoutParamsIR.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                imgIR.setLayoutParams(layoutParamsIR);
            }

            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Same rule as in landViewChange, using the portrait width and height.
            if(orientationChange == false) {
                BltcFisheyeFragment.getInstance().orientationChange(width, height, PORTRAIT);
            }
        });
    }
}
