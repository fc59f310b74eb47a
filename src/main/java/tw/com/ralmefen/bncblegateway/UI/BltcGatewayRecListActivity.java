/*
 * Shows the recordings a gateway holds for one day in two tabs, full-time ("schedule") and event
 * ("md"), and downloads the selected files to a public app folder. resume() and the date picker
 * queue a day-level "listFile" command; each reply arrives through ebee_notifyChange and goes to
 * parseJson. parseJson pairs the reply with the oldest queued command, collects hour folders and
 * files, and requests each hour in turn. When the last hour is in, showFullList filters the
 * records into the active tab's view. Thumbnails arrive through getPhoto and
 * ebee_notifyGetSnapshot. Downloads follow the downloadStatus states and chain one file per
 * callback. vCount counts the holders of the busy dialog.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.downloader.PRDownloader;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEAppcompatActivity;
import tw.com.ralmefen.bncblegateway.ExternalStorage.ExternalStorage;
import tw.com.ralmefen.bncblegateway.P2PConnect.P2P_Port;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.httpDigest.WebAPIDigest;
import tw.com.ralmefen.bncblegateway.model.OnFileDownloadListener;
import tw.com.ralmefen.bncblegateway.model.OnRecListCallBack;
import tw.com.ralmefen.bncblegateway.model.RecList;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Activity for one gateway's recording list. It depends on the inherited eBEE_gateway and
 * eBEE_position, and it gets web API replies and snapshots through the ebee_* callbacks it
 * overrides.
 */
public class BltcGatewayRecListActivity extends Bltc_eBEEAppcompatActivity implements View.OnClickListener {
    /**
     * States of the download button. NOT_DOWNLOAD shows "download to phone". START_DOWNLOAD shows
     * selection checkboxes. DOWNLOADING starts once the reminder dialog is acknowledged, and
     * setDownloadComplete returns to NOT_DOWNLOAD.
     */
    private static final int NOT_DOWNLOAD = 0;
    private static final int START_DOWNLOAD = 1;
    private static final int DOWNLOADING = 2;

    private String mUrl;
    /**
     * Number of hour folders to walk for the current day. -1 means unknown; parseJson sets it from
     * mHours.size() after the first successful reply.
     */
    private int mCount;
    private String mDeviceModel;
    /**
     * File names shown by the last showFullList, in display order. onKeyDown reads it with the
     * stored selection positions to name the file being cancelled.
     */
    private ArrayList<String> mNames;
    /**
     * Index of the selected tab: 0 is the full-time ("schedule") list and 1 is the event ("md")
     * list, matching the order of the tabs and of pageList.
     */
    private int mType;
    /**
     * Every file record received, across dates and both types. Entries are never removed and are
     * deduplicated by file name alone, so getDatePosition can treat this list as a cache.
     */
    private ArrayList<RecList> mRecLists;
    /**
     * Hour folder names from the day-level listing. parseJson requests them in order through
     * requestCommand, using mPosition as the cursor.
     */
    private ArrayList<String> mHours;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private BltcDialogDatePicker dialogDatePicker;
    private String mDate, mToday;
    private BltcGatewayRecListView mFull, mEvent;
    private ArrayList<BltcGatewayRecListView> pageList;
    /**
     * Set when a walk for the other tab's type ends while the user sits on a different tab. The
     * next selection of that tab then lists again instead of showing partial cached data.
     */
    private boolean interruptFull, interruptEvent;
    private BltcDialogMessage fileAlertDialogMessage = null;
    /**
     * Selected row positions kept as decimal strings. The isSelected callbacks toggle them;
     * startDownload and resume clear or replace them.
     */
    private ArrayList<String> mFullSelectedPosition, mEventSelectedPosition;
    private ImageView img_download;
    private TextView txv_download;
    private int downloadStatus;
    /**
     * Commands sent but not yet answered, oldest first. parseJson assumes replies come back in the
     * same order and pairs each reply with the head entry.
     */
    private ArrayList<String> mCommands;
    /**
     * Static, so one lock is shared by all instances. It guards adds, removes and reads of the
     * head of mCommands.
     */
    private static final ReentrantLock command_lock = new ReentrantLock();
    private String mCommand;
    private Handler handler;
    private BltcBusyDialog busyDialog;
    /**
     * count is the number of selected files, as last reported by a list view. vCount counts who is
     * holding the busy dialog; it is dismissed when the count reaches 0, and busyDismiss forces it
     * back to 0.
     */
    private int count, vCount;
    private BltcDialogMessage dialogMessage;
    private BltcDialogConfirm dialogConfirm;
    private Runnable showDownloadingProgress, busyDismiss;
    /**
     * Latest percentage from onProgress, read by showDownloadingProgress when it runs on the main
     * thread.
     */
    private int downloadProgress;
    private String downloadingFileName;
    /**
     * Today's date as numbers, parsed in onCreate. The month is 1-based here and is passed to the
     * picker as month - 1. position is the gateway index passed in as "POSITION".
     */
    private int year, month, date, position;
    /**
     * Static flag set in onActivityResult when a child activity returns. The next resume() then
     * keeps the current lists instead of reloading, and clears the flag.
     */
    private static boolean activityResult;
    private RelativeLayout busyMaskLayout;
    @SuppressLint("InvalidWakeLockTag")
    private PowerManager.WakeLock mWakeLock;
    private Runnable showListRunnable = null;
    /**
     * backstage records the app's background flag at onStart; onResume only reloads when it was
     * false. downloadCbxShow tells the list views whether to show selection checkboxes.
     */
    private boolean backstage, downloadCbxShow;

    /**
     * Sets up the screen only when the intent carries "CALLER_NAME". Otherwise it redirects, and
     * every later lifecycle method repeats that check or null-checks what would have been built.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // With no caller name, the home activity is started with FIREBASE=push and this activity
        // finishes. super.onCreate and setContentView still run, but none of the fields below are
        // set up.
        if (getIntent().getStringExtra("CALLER_NAME") == null) {

            Intent intent = new Intent(this, BltcHomeActivity.class);
            intent.putExtra("FIREBASE", "push");
            finish();
            startActivityForResult(intent, 0);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_gateway_rec_list);

        interruptFull = false;
        interruptEvent = false;

        Intent intent = getIntent();
        if (intent.getStringExtra("CALLER_NAME") != null) {
            position = intent.getIntExtra("POSITION", 0);
            eBEE_position = position;
            ImageView img_return = findViewById(R.id.image_back);
            img_return.setOnClickListener(this);
            img_download = findViewById(R.id.image_download);
            busyMaskLayout = (RelativeLayout) findViewById(R.id.layout_busy);
            // The mask becomes visible while a batch downloads. This listener returns false, so
            // the touch is left to the layout's own handling.
            busyMaskLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            busyMaskLayout.setVisibility(View.INVISIBLE);
            RelativeLayout layout_button = findViewById(R.id.layout_button);
            layout_button.setOnClickListener(this);
            txv_download = findViewById(R.id.download_txv);

            // The "yyyy/MM/dd" form is the same form used for the record dates and the listFile
            // paths, so mDate and mToday can be compared with record dates directly.
            final CharSequence sNow = DateFormat.format("yyyy/MM/dd", Calendar.getInstance().getTime());
            mDate = String.valueOf(sNow);
            mToday = String.valueOf(sNow);
            mType = 0;
            // Splits into year, month and day strings. parseInt drops leading zeros, so "07"
            // becomes 7.
            String[] splitDate = mDate.split("/");
            String sYear = splitDate[0];
            String sMonth = splitDate[1];
            String sDate = splitDate[2];

            year = 0;
            month = 0;
            date = 0;
            if (sYear != null) {
                year = Integer.parseInt(sYear);
            }

            if (sMonth != null) {
                month = Integer.parseInt(sMonth);
            }

            if (sDate != null) {
                date = Integer.parseInt(sDate);
            }

            // Created on the main thread in onCreate, so every Runnable posted to it runs on the
            // UI thread.
            handler = new Handler();
            // mCount of -1 and mPosition of 0 mark a fresh hour walk; each new day listing resets
            // both.
            mCount = -1;
            mPosition = 0;
            downloadStatus = NOT_DOWNLOAD;
            mCommands = new ArrayList<String>();
            downloadCbxShow = false;

            downloadingFileName = "";
            activityResult = false;

            busyDialog = new BltcBusyDialog(this);
            // Cancelling the busy dialog, for example with back, asks whether to leave the screen
            // instead of just hiding it.
            busyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showExitConfig();
                }
            });

            // Posted by getPhoto with a 60-second delay as a timeout for thumbnails.
            // ebee_notifyGetSnapshot removes it when an image arrives, and a "failed" listing
            // reply posts it at once.
            busyDismiss = () -> {
                vCount = 0;
                runOnUiThread(() -> busyDialog.dismiss());
            };

            dialogMessage = new BltcDialogMessage(this);
            dialogConfirm = new BltcDialogConfirm(this);

            mRecLists = new ArrayList<RecList>();
            mHours = new ArrayList<String>();
            mFullSelectedPosition = new ArrayList<String>();
            mEventSelectedPosition = new ArrayList<String>();

            // initData must run first: initView's pager adapter reads pageList, and the listeners
            // use mFull and mEvent, both built in initData.
            initData();
            initView();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @Nullable KeyEvent event) {
        // While the download mask is visible, back asks whether to cancel instead of leaving. If
        // no file has started yet, the dialog names the first selected file, taken from the
        // full-time list first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "onKeyDown busyMaskLayout.getVisibility(): " + busyMaskLayout.getVisibility());
            if (busyMaskLayout.getVisibility() == View.VISIBLE) {
                if (downloadingFileName.equals("")) {
                    if (mFullSelectedPosition.size() > 0) {
                        downloadingFileName = mNames.get(Integer.parseInt(mFullSelectedPosition.get(0)));
                    } else if (mEventSelectedPosition.size() > 0) {
                        downloadingFileName = mNames.get(Integer.parseInt(mEventSelectedPosition.get(0)));
                    }
                }
                showConfigDialog();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {

        // The wake lock taken for a batch must not outlive the visible screen, so it is released
        // here along with the progress updates and all active downloads.
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }

        if (showDownloadingProgress != null) {
            handler.removeCallbacks(showDownloadingProgress);
        }
        // Cancels every download the library is running, not only this screen's, and the UI
        // returns to its idle state.
        PRDownloader.cancelAll();
        runOnUiThread(() -> {
            downloadCbxShow = false;
            busyMaskLayout.setVisibility(View.INVISIBLE);
            if (mFull != null) {
                mFull.setDownloadComplete();
            }
            if (mEvent != null) {
                mEvent.setDownloadComplete();
            }
            setDownloadComplete();
        });
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (eBEE_gateway != null) {
            // The gateway user name doubles as the digest user name when dowonloadFile builds the
            // download URL.
            mDeviceModel = eBEE_gateway.getUserName();
        }
        backstage = eBEEApplication.isBackstage;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads only if the app was in the foreground at onStart and the gateway socket exists.
        // Otherwise ebee_open_port calls resume() once this gateway's port opens.
        if (!backstage) {
            if (eBEE_gateway != null && eBEE_gateway.socketConnect != null)
                resume();
        }
    }

    @Override
    protected void ebee_open_port(P2P_Port port) {
        super.ebee_open_port(port);
        // Reacts only to ports opened for this gateway's DID.
        if (port.did.equals(eBEE_gateway.mDID)) {
            resume();
        }
    }

    /**
     * Builds the date picker and, unless returning from a child activity, starts the day-level
     * listing for the full-time tab with the busy dialog shown.
     */
    private void resume() {
        Intent intent = getIntent();
        if (intent.getStringExtra("CALLER_NAME") != null) {
            // Picking a date leaves selection mode. The picker month is 0-based, so it is
            // increased by one and zero-padded, as is the day. For example, month index 2 and day
            // 5 give "03" and "05", producing the same yyyy/MM/dd form as mToday.
            dialogDatePicker = new BltcDialogDatePicker(this, (view, year, month, dayOfMonth) -> {
                downloadCbxShow = false;
                mFull.setDownload(false);
                mFull.setDownloadComplete();
                mEvent.setDownload(downloadCbxShow);
                mEvent.setDownloadComplete();
                setDownloadComplete();
                String strMonth, strDate;
                int m;
                m = month + 1;
                strMonth = (m < 10) ? "0" + m : m + "";
                strDate = (dayOfMonth < 10) ? "0" + dayOfMonth : dayOfMonth + "";

                mDate = year + "/" + strMonth + "/" + strDate;
                // Listings go to storage.cgi on the gateway's P2P server and local port.
                mUrl = "http://" + eBEE_gateway.mP2PServer + eBEE_gateway.mLocalPort + "/cgi-bin/storage.cgi";

                runOnUiThread(() -> {
                    mEvent.setHeader(mDate);
                    mFull.setHeader(mDate);
                    if (vCount == 0) {
                        if (!isFinishing()) {
                            vCount++;
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "dialogDatePicker show busy vCount: " + vCount);
                            busyDialog.show();
                        }
                    }
                });
                // The date is listed again when no record of this type exists for it (p == -1) or
                // when it is today. Otherwise the cached records are shown. Each new listing
                // resets mCount, mPosition and mHours so the hour walk starts over.
                if (mType == 0) {
                    int p = getDatePosition(mDate, "schedule");
                    if (p == -1) {
                        mCount = -1;
                        mPosition = 0;
                        mHours.clear();
                        mCommand = "{\"command\":\"listFile\",\"data\":\"/schedule/" + mDate + "\"}";
                        addCommand(mCommand);
                        eBEE_gateway.webAPIDigest.requestCommand(mUrl, mCommand, getResources().getInteger(R.integer.retry_connect));

                    } else {
                        if (mDate.equals(mToday)) {
                            mCount = -1;
                            mPosition = 0;
                            mHours.clear();
                            mCommand = "{\"command\":\"listFile\",\"data\":\"/schedule/" + mDate + "\"}";
                            addCommand(mCommand);
                            eBEE_gateway.webAPIDigest.requestCommand(mUrl, mCommand, getResources().getInteger(R.integer.retry_connect));

                        } else {
                            showFullList("schedule");
                        }
                    }
                } else if (mType == 1) {
                    int p = getDatePosition(mDate, "md");

                    if (p == -1) {
                        mCount = -1;
                        mPosition = 0;
                        mHours.clear();
                        mCommand = "{\"command\":\"listFile\",\"data\":\"/md/" + mDate + "\"}";
                        addCommand(mCommand);
                        eBEE_gateway.webAPIDigest.requestCommand(mUrl, mCommand, getResources().getInteger(R.integer.retry_connect));

                    } else {
                        if (mDate.equals(mToday)) {
                            mCount = -1;
                            mPosition = 0;
                            mHours.clear();
                            mCommand = "{\"command\":\"listFile\",\"data\":\"/md/" + mDate + "\"}";
                            addCommand(mCommand);
                            eBEE_gateway.webAPIDigest.requestCommand(mUrl, mCommand, getResources().getInteger(R.integer.retry_connect));

                        } else {
                            showFullList("md");
                        }
                    }

                }
            }, year, month - 1, date);
            mFullSelectedPosition = new ArrayList<String>();
            mEventSelectedPosition = new ArrayList<String>();
            // Only a plain resume reloads. Returning from the playback or home activity sets
            // activityResult, which keeps the current list and is cleared here.
            if (!activityResult) {

                mUrl = "http://" + eBEE_gateway.mP2PServer + eBEE_gateway.mLocalPort + "/cgi-bin/storage.cgi";

                // The first load always lists the full-time tab's day. The event list is requested
                // when its tab is selected.
                mCommand = "{\"command\":\"listFile\",\"data\":\"/schedule/" + mDate + "\"}";

                addCommand(mCommand);
                eBEE_gateway.webAPIDigest.requestCommand(mUrl, mCommand, getResources().getInteger(R.integer.retry_connect));

                // vCount is checked here but increased inside the UI runnable, so it goes from 0
                // to 1 as the dialog is shown.
                if (vCount == 0 && !isFinishing()) {
                    runOnUiThread(() -> {
                        vCount++;

                        ShowMessenge.DbgLog(getClass().getSimpleName(), "resume show busy vCount: " + vCount);

                        busyDialog.show();
                    });

                }
            } else {
                activityResult = false;
            }
            dialogDatePicker.setTitle("");
        }
    }

    @Override
    protected void ebee_notifyChange(String did, int event, String value) {
        super.ebee_notifyChange(did, event, value);
        String message = "did: " + did + ", even: " + event + ", response: " + value;

        ShowMessenge.DbgLog(getClass().getSimpleName(), message);

        // Event 3 is passed to parseJson only while a command is queued, so unpaired replies are
        // ignored.
        if (did.equals(eBEE_gateway.mDID)) {
            // 3: web API response, 6: web API command failed
            if (event == 3) {
                if (mCommands != null && mCommands.size() > 0) {
                    parseJson(value);
                }
            } else if (event == 6) {
                runOnUiThread(() -> ShowMessenge.showToastMessengeSHORT(BltcGatewayRecListActivity.this, getString(R.string.ebee_alert_web_api_command_failed)));
            }
        }
    }

    @Override
    protected void ebee_notifyGetSnapshot(String imgName, Bitmap bmp) {
        // Only .mp4 names come from getPhoto's thumbnail requests. The 60-second timeout is
        // cancelled, and the image is cached under the file name with .jpg, which showFullList
        // checks to set mView to 1 next time.
        if (imgName.contains(".mp4")) {

            handler.removeCallbacks(busyDismiss);

            new ExternalStorage().startCacheWrite(bmp, getCacheDir().getPath(), imgName.replace(".mp4", ".jpg"));

            // Each thumbnail that arrives releases one busy holder, and the dialog closes when
            // none are left.
            if (vCount > 0) {
                --vCount;
            }
            // Updates only the view of the tab that is currently selected.
            if (mType == 0) {
                runOnUiThread(() -> mFull.setmIconViews(imgName));
            } else {
                runOnUiThread(() -> mEvent.setmIconViews(imgName));
            }

            ShowMessenge.DbgLog(getClass().getSimpleName(), "vCount: " + vCount);

            if (vCount == 0) {
                runOnUiThread(() -> busyDialog.dismiss());
            }
        }
    }

    @Override
    protected void onDestroy() {
        Intent intent = getIntent();
        // Resets the download state only when onCreate actually built the views.
        if (intent.getStringExtra("CALLER_NAME") != null) {
            if (mFull != null) {
                mFull.setDownloadComplete();
            }

            if (mEvent != null) {
                mEvent.setDownloadComplete();
            }
            setDownloadComplete();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.image_back) {
            onBackPressed();
        } else if (id == R.id.layout_button) {
            // Saving needs the folder permission from checkFilePermission. Without it, an
            // explanation dialog is built once and reused; its OK button opens the folder picker.
            if (checkFilePermission()) {
                startDownload();
            } else {
                if (fileAlertDialogMessage == null) {
                    fileAlertDialogMessage = new BltcDialogMessage(this);
                    fileAlertDialogMessage.setContentHeight((int) getResources().getDimension(R.dimen.dialog_image_content_height_large));
                    fileAlertDialogMessage.setMessage(getString(R.string.file_permission));
                    fileAlertDialogMessage.setTitle("");
                    fileAlertDialogMessage.setButtonName(getString(R.string.button_ok));
                    fileAlertDialogMessage.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
                        @Override
                        public void onPositiveButtonClick(View view) {
                            openDirectoryTree();
                        }
                    });
                }
                fileAlertDialogMessage.show();
            }
        }
    }

    /**
     * Moves through the download states on each button press. In START_DOWNLOAD the button text
     * tells the two cases apart: "start download" appears once something is selected and leads to
     * the reminder dialog, while "cancel download" leaves selection mode.
     */
    private void startDownload() {
        switch (downloadStatus) {
            case NOT_DOWNLOAD:
                downloadCbxShow = true;
                downloadStatus = START_DOWNLOAD;
                mFullSelectedPosition.clear();
                mEventSelectedPosition.clear();
                count = 0;
                runOnUiThread(() -> {
                    mEvent.setDownload(downloadCbxShow);
                    mFull.setDownload(downloadCbxShow);
                    img_download.setVisibility(View.INVISIBLE);
                    txv_download.setText(getString(R.string.gateway_rec_list_cancel_download));
                });
                break;
            case START_DOWNLOAD:
                String buttonName = txv_download.getText().toString();
                if (buttonName.equals(getString(R.string.gateway_rec_list_start_download))) {
                    runOnUiThread(() -> showMessageDialog(getString(R.string.gateway_rec_list_reminder_download)));
                } else if (buttonName.equals(getString(R.string.gateway_rec_list_cancel_download))) {
                    downloadStatus = NOT_DOWNLOAD;
                    downloadCbxShow = false;
                    runOnUiThread(() -> {
                        txv_download.setText(getString(R.string.gateway_rec_list_download_to_phone));
                        img_download.setVisibility(View.VISIBLE);
                        mEvent.setDownload(downloadCbxShow);
                        mFull.setDownload(downloadCbxShow);

                    });
                }

                break;
            case DOWNLOADING:
                // While downloading, a started file gets a confirmation naming it. If no file has
                // started yet, everything is cancelled directly.
                if (txv_download.getText().toString().equals(getString(R.string.gateway_rec_list_cancel_download))) {
                    if (!downloadingFileName.equals("")) {
                        showConfigDialog();
                    } else {
                        PRDownloader.cancelAll();
                        runOnUiThread(() -> {
                            downloadCbxShow = false;
                            mFull.setDownloadComplete();
                            mEvent.setDownloadComplete();
                            setDownloadComplete();
                        });
                    }

                }
                break;
        }
    }

    /**
     * On API 30 and higher, saving needs a persisted tree permission whose path contains
     * "Download/<app_name>", the app folder. Lower levels always pass. The app folder is created first in both
     * cases.
     */
    private boolean checkFilePermission() {
        // The app folder under the public directory is created before the permission check, so the
        // later tree picker and downloads find it.
        File appDir = new ExternalStorage().getExternalStoragePublicDir(getString(R.string.app_name));
        if (!appDir.exists()) {
            createDirDirectory(appDir.getPath());
        }

        if (Build.VERSION.SDK_INT >= 30) {
            List<UriPermission> uriPermissions = getContentResolver().getPersistedUriPermissions();
            boolean isPermission = false;
            // Each persisted grant is examined with no early exit; one matching path is enough.
            // For example, a tree whose path ends in "Download/<app_name>" passes.
            for (int i = 0; i < uriPermissions.size(); i++) {
                String path = uriPermissions.get(i).getUri().getPath();
                ShowMessenge.DbgLog(getClass().getSimpleName(), "uriPermissions[" + i + "]: " + uriPermissions.get(i) + ", path: " + path);

                if (path.contains("Download/" + getString(R.string.app_name))) {
                    isPermission = true;
                }
            }
            return isPermission;
        }
        return true;
    }

    private void createDirDirectory(String dir) {

        File file = new File(dir);

        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Returns to NOT_DOWNLOAD, restores the button, and clears each record's download id (-1) and
     * progress.
     */
    private void setDownloadComplete() {

        downloadStatus = NOT_DOWNLOAD;
        runOnUiThread(() -> {
            txv_download.setText(getString(R.string.gateway_rec_list_download_to_phone));
            img_download.setVisibility(View.VISIBLE);
        });
        if (mRecLists != null) {
            for (RecList item : mRecLists) {
                item.mDownloadId = -1;
                item.mProgress = 0;
            }
        }
    }

    /**
     * One dialog serves two messages. The button listener compares msg with the reminder string:
     * the reminder starts the batch, and anything else ends it through
     * showMsgDownloadFinishPositive.
     */
    private void showMessageDialog(final String msg) {
        dialogMessage.setTitle(getString(R.string.ebee_reminder_title));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setMessage(msg);
        dialogMessage.setOnButtonClickListener(view -> {

            if (msg.equals(getString(R.string.gateway_rec_list_reminder_download))) {
                downloadStatus = DOWNLOADING;
                showMsgDownloadPositive();
            } else {
                showMsgDownloadFinishPositive();
            }

            runOnUiThread(() -> dialogMessage.dismiss());
        });
        if (!isFinishing())
            runOnUiThread(() -> dialogMessage.show());
    }

    /**
     * A screen-dim wake lock is held for the whole batch. It is released on finish, on the error
     * dialog of the last file, on cancel and in onStop.
     */
    private void showMsgDownloadPositive() {
        runOnUiThread(() -> busyMaskLayout.setVisibility(View.VISIBLE));
        PowerManager mPowerManager = (PowerManager) getSystemService(getApplicationContext().POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getString(R.string.app_name));
        mWakeLock.acquire();

        // count becomes the total number of selected files across both tabs. When both tabs have
        // selections, two chains start, one per type, and each advances through its own callbacks.
        count = 0;
        for (int i = 0; i < mFull.getSelected().size(); i++) {
            count++;
        }
        if (mFull.getSelected().size() > 0) {
            // getPositionByName matches name + ".mp4", so names from getSelected are looked up
            // without their extension.
            dowonloadFile(mFull.getSelected(), "schedule", 0);
        }

        for (int i = 0; i < mEvent.getSelected().size(); i++) {
            count++;
        }
        if (mEvent.getSelected().size() > 0) {
            dowonloadFile(mEvent.getSelected(), "md", 0);
        }
    }

    /**
     * Cursor into mHours for the current hour walk; parseJson increases it after each hour
     * request.
     */
    private int mPosition;

    /**
     * Runs when a batch ends or is abandoned. It releases the wake lock, hides the mask and leaves
     * selection mode.
     */
    private void showMsgDownloadFinishPositive() {
        runOnUiThread(() -> {
            if (mWakeLock != null) {
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            }
            busyMaskLayout.setVisibility(View.INVISIBLE);
            downloadCbxShow = false;
            mFull.setDownloadComplete();
            mEvent.setDownloadComplete();

            setDownloadComplete();
        });
    }

    /**
     * Shows a download error and continues with the next file once the user acknowledges it. For
     * example, with 3 files selected, an error at index 0 downloads index 1, while an error at
     * index 2 (2 + 1 >= 3) releases the wake lock and ends the batch.
     */
    private void showMessageDialogDownloadError(final String msg, final ArrayList<String> selected, final String key, final int index) {
        runOnUiThread(() -> {
            dialogMessage.setTitle(getString(R.string.ebee_reminder_title));
            dialogMessage.setButtonName(getString(R.string.button_i_know));
            dialogMessage.setMessage(msg);
            dialogMessage.setOnButtonClickListener(view -> {
                if (mWakeLock != null && index + 1 >= selected.size()) {
                    if (mWakeLock.isHeld()) {
                        mWakeLock.release();
                    }
                }
                if (selected.size() > 0) {
                    if (index + 1 < selected.size()) {
                        dowonloadFile(selected, key, index + 1);
                    } else {
                        downloadStatus = NOT_DOWNLOAD;
                        showMsgDownloadFinishPositive();
                    }

                }
                runOnUiThread(() -> dialogMessage.dismiss());
            });
            if (!isFinishing())
                dialogMessage.show();

        });

    }

    /**
     * Asks whether to cancel, naming downloadingFileName through the format string. Confirming
     * stops the progress updates, cancels every download and resets both lists.
     */
    private void showConfigDialog() {
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setMessage(String.format(getString(R.string.gateway_rec_list_alert_downloading_cancel), downloadingFileName));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                if (mWakeLock != null) {
                    if (mWakeLock.isHeld()) {
                        mWakeLock.release();
                    }
                }
                handler.removeCallbacks(showDownloadingProgress);
                PRDownloader.cancelAll();
                runOnUiThread(() -> {
                    downloadCbxShow = false;
                    busyMaskLayout.setVisibility(View.INVISIBLE);
                    mFull.setDownloadComplete();
                    mEvent.setDownloadComplete();
                    setDownloadComplete();
                });

            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
        if (!isFinishing())
            runOnUiThread(() -> dialogConfirm.show());
    }

    /**
     * Reached by cancelling the busy dialog. Confirming closes both dialogs and finishes the
     * activity.
     */
    private void showExitConfig() {
        dialogConfirm.setTitle(getString(R.string.ebee_reminder_title));
        dialogConfirm.setMessage(getString(R.string.gateway_rec_list_alert_file_loading));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                runOnUiThread(() -> {
                    if (busyDialog.isShowing()) {
                        busyDialog.dismiss();
                    }
                    dialogConfirm.dismiss();

                    finish();
                });
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
        if (!isFinishing())
            runOnUiThread(() -> dialogConfirm.show());
    }

    /**
     * Downloads selected.get(index) and chains to the next file from its callbacks, so the files
     * of one selection download one at a time. A name with no record is skipped: the next index
     * runs, or the finish message shows after the last.
     */
    private void dowonloadFile(final ArrayList<String> selected, final String key, final int index) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "download fileName: " + selected.get(index));
        int i = getPositionByName(selected.get(index));
        if (i != -1) {

            // The password is hashed as MD5 of "user:media:password", the user:realm:password form
            // used for HTTP digest's first hash, with "media" as the realm.
            String password = WebAPIDigest.md5(mDeviceModel + ":media:" + eBEE_gateway.mPassword);

            // Credentials go in the URL's user-info part. The path mirrors the gateway layout: for
            // key "schedule", date Y/M/D, hour H and file F.mp4 it ends with
            // "/sdcard/schedule/Y/M/D/H/F.mp4" on the download port.
            String lastPathSegment = "http://" + mDeviceModel + ":" + password + "@" + eBEE_gateway.mP2PServer + eBEE_gateway.mDownloadPort
                    + "/sdcard/" + key + "/" + mRecLists.get(i).mDate + "/"
                    + mRecLists.get(i).mHour + "/" + mRecLists.get(i).mFileName;

            ExternalStorage externalStorage = new ExternalStorage();
            File dir = externalStorage.getExternalStoragePublicDir(getString(R.string.app_name));
            String dirPath = dir.getPath();
            // The hashed password is replaced with "***" before logging.
            ShowMessenge.DbgLog(getClass().getSimpleName(), "Url: " + lastPathSegment.replace(password, "***") + "\n" + "dirPath: " + dirPath);
            String authorization = mDeviceModel + ":" + password;
            mRecLists.get(i).mAuthorization = authorization;
            mRecLists.get(i).download(this, lastPathSegment, dirPath, eBEE_gateway.mName, new OnFileDownloadListener() {
                @Override
                public void onStartOrResume(String fileName) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "onStartOrResume " + fileName);
                    downloadingFileName = fileName;
                    // One-element array so the UI lambda can store the scroll position that the
                    // later progress runnable reads; a lambda cannot assign a local variable.
                    int[] scrollPositions = new int[1];

                    runOnUiThread(() -> {
                        txv_download.setText(getString(R.string.gateway_rec_list_cancel_download));
                        if (key.equals("schedule")) {
                            scrollPositions[0] = mFull.setListSmoothScrollToPosition(fileName);
                        } else if (key.equals("md")) {
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "mEventSelectedPosition: " + mEventSelectedPosition.get(index));
                            scrollPositions[0] = mEvent.setListSmoothScrollToPosition(fileName);
                        }
                    });

                    // Replaced for every file that starts. The progress bar only updates while a
                    // selection list for that tab is non-empty.
                    showDownloadingProgress = () -> {

                        if (key.equals("schedule")) {
                            if (mFullSelectedPosition.size() > 0) {
                                mFull.setDownloadProgress(scrollPositions[0], downloadProgress);
                            }

                        } else if (key.equals("md")) {
                            if (mEventSelectedPosition.size() > 0) {
                                mEvent.setDownloadProgress(scrollPositions[0], downloadProgress);
                            }

                        }
                    };
                }

                @Override
                public void onProgress(int progress) {

                    downloadProgress = progress;
                    // Each progress callback posts the update to the main thread, where the list
                    // view is changed.
                    handler.post(showDownloadingProgress);
                }

                @Override
                public void onCancel(String fileName) {

                }

                @Override
                public void onPause(String fileName) {

                }

                @Override
                public void onComplete(String filePath) {
                    final ArrayList<String> files = new ArrayList<>();
                    files.add(filePath);
                    String[] paths = files.toArray(new String[files.size()]);
                    // Asks the media scanner to index the saved file so other apps can see it; the
                    // scan result is not used.
                    MediaScannerConnection.scanFile(BltcGatewayRecListActivity.this, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    });

                    // Success moves to the next index, and after the last file it shows the finish
                    // message, whose button resets the screen.
                    if (selected.size() > 0) {
                        if (index + 1 < selected.size()) {
                            dowonloadFile(selected, key, index + 1);
                        } else {
                            downloadStatus = NOT_DOWNLOAD;
                            runOnUiThread(() -> showMessageDialog(getString(R.string.gateway_rec_list_download_finish)));
                        }
                    }
                }

                @Override
                public void onError(String err) {

                    // Failures stop the chain until the user dismisses the error dialog, which
                    // then continues or finishes.
                    runOnUiThread(() -> showMessageDialogDownloadError(String.format(getString(R.string.gateway_rec_list_alert_download_error), err), selected, key, index));
                }
            });
        } else {
            if (selected.size() > 0) {
                if (index + 1 < selected.size()) {
                    dowonloadFile(selected, key, index + 1);
                } else {
                    downloadStatus = NOT_DOWNLOAD;
                    runOnUiThread(() -> showMessageDialog(getString(R.string.gateway_rec_list_download_finish)));
                }
            }
        }
    }

    /**
     * Opens the system folder picker, starting at the app folder. The request code is matched in
     * onActivityResult.
     */
    private void openDirectoryTree() {

        File appDir = new ExternalStorage().getExternalStoragePublicDir(getString(R.string.app_name));
        Uri currentDir = Uri.fromFile(appDir);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, currentDir);
        startActivityForResult(intent, 0x2710);
    }

    /**
     * Builds the two list pages. Their callbacks are identical except for which selection list and
     * view they use.
     */
    private void initData() {
        LayoutInflater inflater = getLayoutInflater();
        LayoutInflater li = LayoutInflater.from(this);
        pageList = new ArrayList<>();

        mFull = new BltcGatewayRecListView(this);
        mFull.set_OnRecListCallBack(new OnRecListCallBack() {
            @Override
            public void isSelected(String fileName, int position, int cnt) {
                // Toggles the tapped position: it is removed if present, otherwise added.
                // remove(Object) deletes the first equal string.
                int p = 0;
                if (mFullSelectedPosition.size() > 0) {
                    for (int i = mFullSelectedPosition.size() - 1; i >= 0; i--) {
                        if (mFullSelectedPosition.get(i).equals(String.valueOf(position))) {
                            p = 1;
                            break;
                        }
                    }
                    if (p == 0) {
                        mFullSelectedPosition.add(String.valueOf(position));
                    } else {
                        mFullSelectedPosition.remove(String.valueOf(position));
                    }
                } else {
                    mFullSelectedPosition.add(String.valueOf(position));
                }

                // The view reports the total count. While selecting, a positive count turns the
                // button into "start download" and a count of 0 turns it back into "cancel
                // download".
                count = cnt;

                if (count > 0 && downloadStatus == START_DOWNLOAD) {
                    runOnUiThread(() -> {
                        txv_download.setText(getString(R.string.gateway_rec_list_start_download));
                        img_download.setVisibility(View.INVISIBLE);
                    });
                } else if (count == 0 && downloadStatus == START_DOWNLOAD) {
                    runOnUiThread(() -> {
                        txv_download.setText(getString(R.string.gateway_rec_list_cancel_download));
                        img_download.setVisibility(View.INVISIBLE);
                    });
                }
            }

            @Override
            public void isClick(String fileName) {
                startSelectedPlayer(fileName);
            }

            @Override
            public void headerBtnClick() {
                if (!isFinishing())
                    runOnUiThread(() -> dialogDatePicker.show());
            }

            // Sorts the record entries by key in descending order (sort, then reverse) and loads
            // thumbnails for rows 0 up to r; the p argument is not used.
            @Override
            public void isScroll(ArrayList<String> mData, HashMap<String, RecList> mRecordList, int p, int r) {
                List<Map.Entry<String, RecList>> list = new ArrayList<>(mRecordList.entrySet());

                Collections.sort(list, (lhs, rhs) -> (lhs.getKey().compareTo(rhs.getKey())));
                Collections.reverse(list);

                getPhoto(mData, list, 0, r);
            }
        });

        pageList.add(mFull);

        mEvent = new BltcGatewayRecListView(this);
        mEvent.set_OnRecListCallBack(new OnRecListCallBack() {
            @Override
            public void isSelected(String fileName, int position, int cnt) {
                int p = 0;
                if (mEventSelectedPosition.size() > 0) {
                    for (int i = mEventSelectedPosition.size() - 1; i >= 0; i--) {
                        if (mEventSelectedPosition.get(i).equals(String.valueOf(position))) {
                            p = 1;
                            break;
                        }
                    }
                    if (p == 0) {
                        mEventSelectedPosition.add(String.valueOf(position));
                    } else {
                        mEventSelectedPosition.remove(String.valueOf(position));
                    }
                } else {
                    mEventSelectedPosition.add(String.valueOf(position));
                }

                count = cnt;

                if (count > 0 && downloadStatus == START_DOWNLOAD) {
                    runOnUiThread(() -> {
                        txv_download.setText(getString(R.string.gateway_rec_list_start_download));
                        img_download.setVisibility(View.INVISIBLE);
                    });
                } else if (count == 0 && downloadStatus == START_DOWNLOAD) {
                    runOnUiThread(() -> {
                        txv_download.setText(getString(R.string.gateway_rec_list_cancel_download));
                        img_download.setVisibility(View.INVISIBLE);
                    });
                }
            }

            @Override
            public void isClick(String fileName) {
                startSelectedPlayer(fileName);
            }

            @Override
            public void headerBtnClick() {
                if (!isFinishing())
                    runOnUiThread(() -> dialogDatePicker.show());
            }

            @Override
            public void isScroll(ArrayList<String> mData, HashMap<String, RecList> mRecordList, int p, int r) {
                List<Map.Entry<String, RecList>> list = new ArrayList<>(mRecordList.entrySet());

                Collections.sort(list, (lhs, rhs) -> (lhs.getKey().compareTo(rhs.getKey())));
                Collections.reverse(list);

                getPhoto(mData, list, 0, r);
            }
        });
        pageList.add(mEvent);
    }

    /**
     * Handles mData[p], then posts itself for p + 1 until r is reached. For example, r = 3 handles
     * rows 0, 1 and 2 on separate main-loop turns. mView of 0, including when no entry matches,
     * means no cached thumbnail, so one is requested.
     */
    private void getPhoto(ArrayList<String> mData, List<Map.Entry<String, RecList>> list, int p, int r) {
        int cnt = 0;
        for (Map.Entry<String, RecList> map : list) {
            if (map.getKey().equals(mData.get(p))) {
                cnt = map.getValue().mView;
            }
        }

        if (cnt == 0) {
            // The small image sits beside the video. For example, ".../H/F.mp4" becomes
            // ".../H/F_s.jpg", fetched from the local port.
            String lastPathSegment = "http://" + eBEE_gateway.mP2PServer + eBEE_gateway.mLocalPort + getFilePath(mData.get(p)).replace(".mp4", "_s.jpg");
            eBEE_gateway.webAPIDigest.requestGetRecPhotoCommand(lastPathSegment, mData.get(p), getResources().getInteger(R.integer.retry_connect));
            // Closes the busy dialog after 60 seconds if the thumbnail never arrives.
            handler.postDelayed(busyDismiss, 60000);
        } else {
            if (vCount > 0) {
                --vCount;
            }
        }

        handler.post(() -> {
            if (p + 1 < r) {
                getPhoto(mData, list, p + 1, r);
            }

        });

        // Rows with cached thumbnails release busy holders right away, so the dialog can close
        // without waiting on the network.
        if (vCount == 0) {
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the folder picker. Only a tree whose path contains "Download/<app_name>" is
        // kept, persisting just the read and write flags that were granted. Any other choice or no
        // choice shows the explanation again.
        if (requestCode == 0x2710) {

            if (data != null) {
                Uri uri = data.getData();
                if (uri.getPath().contains("Download/" + getString(R.string.app_name))) {
                    int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(uri, flags);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fileAlertDialogMessage.show();
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fileAlertDialogMessage.show();
                    }
                });
            }
        } else {
            // Results from the home and playback activities restore the shared gateway index.
            // RESULT_OK and 999999 set activityResult so the next resume keeps the list, and
            // RESULT_CANCELED closes the screen.
            eBEE_position = position;

            if (resultCode == Activity.RESULT_OK) {
                activityResult = true;
            } else if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            } else if (resultCode == 999999) {
                activityResult = true;
                // 2: P2P session ready
                if (BltcHomeActivity.mGatewayItems.get(position).mP2PConnect != 2) {
                    showDisconnectConfirm();
                }
            }
        }
    }

    /**
     * Opens playback with request code 1, passing the gateway index, hardware version, port, file
     * name and the path built by getFilePath.
     */
    private void startSelectedPlayer(String fileName) {
        Intent intent = new Intent(BltcGatewayRecListActivity.this, BltcPlaybackVideoActivity.class);
        intent.putExtra("POSITION", position);
        intent.putExtra("HWVER", eBEE_gateway.mHWVER);
        intent.putExtra("PORT", eBEE_gateway.mLocalPort);
        intent.putExtra("FILEPATH", getFilePath(fileName));
        intent.putExtra("FILENAME", fileName);
        startActivityForResult(intent, 1);
    }

    /**
     * Builds "/sdcard/<type>/<date>/<hour>/<name>" from the first record with that file name, or
     * returns "" when none matches.
     */
    private String getFilePath(String fileName) {
        String path = "";
        for (int i = 0; i < mRecLists.size(); i++) {
            if (mRecLists.get(i).mFileName.equals(fileName)) {
                path = "/sdcard/" + mRecLists.get(i).mType + "/" + mRecLists.get(i).mDate + "/"
                        + mRecLists.get(i).mHour + "/" + mRecLists.get(i).mFileName;
                break;

            }
        }
        return path;
    }

    private void initView() {
        // onCreate calls this on the UI thread, where runOnUiThread runs the block at once, so
        // mTabLayout and mViewPager exist before initListener uses them.
        runOnUiThread(() -> {
            mTabLayout = findViewById(R.id.layout_tab);
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.gateway_event_setting_full_time_video)));
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.gateway_event_setting_event_video)));

            mViewPager = (ViewPager) findViewById(R.id.pager);
            mViewPager.setAdapter(new SamplePagerAdapter());
        });

        initListener();
    }

    private void initListener() {

        // Switching tabs leaves selection mode, cancels a pending list build, and then lists or
        // shows the records for the new tab's type and the current date.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                mViewPager.setCurrentItem(tab.getPosition());
                mType = tab.getPosition();

                downloadCbxShow = false;
                mFull.setDownload(false);
                mFull.setDownloadComplete();
                mEvent.setDownload(downloadCbxShow);
                mEvent.setDownloadComplete();
                setDownloadComplete();


                if (showListRunnable != null) {
                    handler.removeCallbacks(showListRunnable);
                }

                if (mType == 0) {
                    int p = getDatePosition(mDate, "schedule");

                    if (!isFinishing())
                        runOnUiThread(() -> {
                            // Shows the busy dialog only when nobody holds it and it is not
                            // already showing, so vCount stays at 1.
                            if (vCount == 0 && !busyDialog.isShowing()) {
                                vCount++;

                                ShowMessenge.DbgLog(getClass().getSimpleName(), "onTabSelected mType = 0 show busy vCount: " + vCount);

                                busyDialog.show();
                            }
                        });

                    if (p == -1) {
                        mCount = -1;
                        mPosition = 0;
                        mHours.clear();
                        mCommand = "{\"command\":\"listFile\",\"data\":\"/schedule/" + mDate + "\"}";
                        addCommand(mCommand);
                        eBEE_gateway.webAPIDigest.requestCommand(mUrl, mCommand, getResources().getInteger(R.integer.retry_connect));


                    } else {
                        // An interrupt flag means the last walk for this type finished while the
                        // other tab was active, so it is listed again instead of trusting the
                        // cache.
                        if (interruptFull) {
                            interruptFull = false;
                            mCount = -1;
                            mPosition = 0;
                            mHours.clear();
                            mCommand = "{\"command\":\"listFile\",\"data\":\"/schedule/" + mDate + "\"}";
                            addCommand(mCommand);
                            eBEE_gateway.webAPIDigest.requestCommand(mUrl, mCommand, getResources().getInteger(R.integer.retry_connect));
                        } else {
                            showFullList("schedule");
                        }

                    }
                } else if (mType == 1) {

                    int p = getDatePosition(mDate, "md");

                    // The event branch first hides any busy dialog, then shows it again only when
                    // a new listing is needed.
                    runOnUiThread(() -> busyDialog.dismiss());

                    if (p == -1) {
                        if (!isFinishing()) {
                            if (!busyDialog.isShowing()) {
                                runOnUiThread(() -> {
                                    if (vCount == 0) {
                                        vCount++;
                                        ShowMessenge.DbgLog(getClass().getSimpleName(), "onTabSelected mType = 1 show busy vCount: " + vCount);

                                        busyDialog.show();
                                    }
                                });
                            }
                        }

                        mCount = -1;
                        mPosition = 0;
                        mHours.clear();
                        mCommand = "{\"command\":\"listFile\",\"data\":\"/md/" + mDate + "\"}";
                        addCommand(mCommand);
                        eBEE_gateway.webAPIDigest.requestCommand(mUrl, mCommand, getResources().getInteger(R.integer.retry_connect));


                    } else {
                        if (interruptEvent) {
                            interruptEvent = false;
                            mCount = -1;
                            mPosition = 0;
                            mHours.clear();
                            mCommand = "{\"command\":\"listFile\",\"data\":\"/md/" + mDate + "\"}";
                            addCommand(mCommand);
                            eBEE_gateway.webAPIDigest.requestCommand(mUrl, mCommand, getResources().getInteger(R.integer.retry_connect));
                        } else {
                            showFullList("md");
                        }
                    }

                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Swiping pages selects the matching tab, which runs onTabSelected above.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));

    }

    /**
     * Pages are the two prebuilt list views; no views are created here.
     */
    private class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            container.addView(pageList.get(position));
            // The header is set after the view is attached, and always for both pages.
            handler.post(() -> {

                mFull.setHeader(mDate);
                mEvent.setHeader(mDate);
            });
            return pageList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }
    }

    /**
     * Handles one listing reply. It removes the head command and splits its path; for example,
     * "/schedule/Y/M/D/H" gives ["", "schedule", Y, M, D, H]. Directories become hours and files
     * become records. The hour walk then continues or ends: hours 08 and 09 lead to requests for
     * hour 0 and hour 1, and the third reply shows the list.
     */
    private void parseJson(String value) {
        String contents, path;
        String[] list;
        try {
            JSONObject jsonObj = new JSONObject(value);
            // A reply without "status" throws here, before the head command is removed, so that
            // command stays at the head.
            contents = jsonObj.getString("status");
            command_lock.lock();
            JSONObject object = new JSONObject(mCommands.get(0));
            command_lock.unlock();
            removeCommand(mCommands.get(0));

            path = object.getString("data");
            list = path.split("/");

            if (contents.equals("succeed")) {
                JSONArray jsonArray = jsonObj.getJSONArray("data");
                for (int len = 0; len < jsonArray.length(); len++) {
                    JSONObject jsonData = jsonArray.getJSONObject(len);
                    if (jsonData.getString("type").equals("directory")) {
                        mHours.add(jsonData.getString("name"));
                    } else if (jsonData.getString("type").equals("file")) {
                        RecList rec = new RecList();
                        rec.mType = list[1];
                        rec.mDate = list[2] + "/" + list[3] + "/" + list[4];
                        try {
                            // Day-level paths have no hour segment, so list[5] throws and the
                            // record keeps its default hour.
                            rec.mHour = list[5];
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        rec.mFileName = jsonData.getString("name");
                        if (rec.mFileName.contains(".mp4")) {
                            rec.mExtension = "mp4";
                        } else {
                            rec.mExtension = "jpg";
                        }

                        // A file name already stored under any type or date is not added again.
                        if (!isExistRecList(rec)) {
                            mRecLists.add(rec);
                        }
                    }
                }

                // Only the first reply of a walk fixes the count. If a day has no hours, mCount is
                // 0, which equals mPosition, and the list is shown at once.
                if (mCount == -1) {
                    mCount = mHours.size();
                }
                handler.post(() -> {
                    if (mPosition < mCount) {
                        int state = 0;
                        // The walk continues only while the reply's type matches the selected tab.
                        // A reply for the other type stops requesting further hours.
                        if (mType == 0) {
                            state = (!list[1].equals("schedule")) ? 1 : 0;
                        } else if (mType == 1) {
                            state = (!list[1].equals("md")) ? 1 : 0;
                        }

                        if (state == 0) {
                            requestCommand(mPosition++, list[1]);
                        }
                    } else if (mPosition == mCount) {

                        // When the walk ends, the list is shown if its type belongs to the
                        // selected tab. Otherwise the other tab is marked to list again when it is
                        // selected.
                        if ((mType == 0 && list[1].equals("schedule")) || (mType == 1 && list[1].equals("md"))) {
                            showFullList(list[1]);
                        } else if (mType == 0 && list[1].equals("md")) {
                            interruptEvent = true;
                        } else if (mType == 1 && list[1].equals("schedule")) {
                            interruptFull = true;
                        }
                    }
                });

            } else if (contents.equals("failed")) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "command failed vCount: " + vCount);
                // A failed listing releases the busy dialog and shows whatever records were
                // gathered so far.
                handler.post(busyDismiss);

                runOnUiThread(() -> {
                    if ((mType == 0 && list[1].equals("schedule")) || (mType == 1 && list[1].equals("md"))) {
                        showFullList(list[1]);
                    } else if (mType == 0 && list[1].equals("md")) {
                        interruptEvent = true;
                    } else if (mType == 1 && list[1].equals("schedule")) {
                        interruptFull = true;
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the index of the first record with this date and type, or -1. Callers treat -1 as
     * "not cached".
     */
    private int getDatePosition(String date, String type) {
        int position = -1;
        for (int i = 0; i < mRecLists.size(); i++) {
            if (mRecLists.get(i).mDate.equals(date) && mRecLists.get(i).mType.equals(type)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Sends the hour-level listing for mHours[position], for example "/md/<date>/<hour>".
     */
    private void requestCommand(int position, String key) {

        if (key.equals("schedule")) {
            mCommand = "{\"command\":\"listFile\",\"data\":\"/schedule/" + mDate + "/" + mHours.get(position) + "\"}";
        } else if (key.equals("md")) {
            mCommand = "{\"command\":\"listFile\",\"data\":\"/md/" + mDate + "/" + mHours.get(position) + "\"}";
        }
        addCommand(mCommand);
        eBEE_gateway.webAPIDigest.requestCommand(mUrl, mCommand, getResources().getInteger(R.integer.retry_connect));
    }

    private void showFullList(final String type) {
        // Kept in showListRunnable so a tab switch can remove it before it runs.
        showListRunnable = () -> {
            runOnUiThread(() -> busyDialog.dismiss());

            mNames = new ArrayList<>();
            ArrayList<RecList> mRecords = new ArrayList<>();

            int s = 0;

            // Current time as yyyyMMdd_kkmmss; the part after "_" is parsed as an integer hhmmss,
            // for example "093400" becomes 93400.
            final CharSequence sNow = DateFormat.format("yyyyMMdd_kkmmss", Calendar.getInstance().getTime());

            String mNow = String.valueOf(sNow);

            s = Integer.parseInt(mNow.split("_")[1]);
            ExternalStorage externalStorage = new ExternalStorage();
            for (RecList item : mRecLists) {
                if (item.mType.equals(type)) {

                    if (item.mDate.equals(mDate)) {
                        // Only .mp4 files are listed. Their names are read as <yyyyMMdd>_<hhmmss>:
                        // the part before "_" is compared with today and the part after is the
                        // start time.
                        if (item.mExtension.equals("mp4")) {

                            int h = Integer.parseInt(item.mFileName.substring(0, item.mFileName.lastIndexOf(".")).split("_")[1]);

                            String date = mToday.replace("/", "");
                            if (!item.mFileName.substring(0, item.mFileName.lastIndexOf(".")).split("_")[0].equals(date)) {
                                mNames.add(item.mFileName);
                                if (externalStorage.checkCacheFileExist(getCacheDir().getPath(),
                                        item.mFileName.replace(".mp4", ".jpg"))) {
                                    // mView of 1 marks a cached thumbnail, so getPhoto will not
                                    // request it again.
                                    item.mView = 1;
                                } else {
                                    item.mView = 0;
                                }
                                mRecords.add(item);
                            } else {
                                // Today's files are all listed once the gateway reports
                                // "REC_STOP". While it records, only files started more than 300
                                // seconds ago are listed. For example, start 93000 (34200 s)
                                // against now 93400 (34440 s) is excluded, since 34200 is not
                                // below 34140.
                                if (eBEE_gateway.mRecordStatus.equals("REC_STOP")) {
                                    mNames.add(item.mFileName);
                                    if (externalStorage.checkCacheFileExist(getCacheDir().getPath(),
                                            item.mFileName.replace(".mp4", ".jpg"))) {
                                        item.mView = 1;
                                    } else {
                                        item.mView = 0;
                                    }
                                    mRecords.add(item);
                                } else {
                                    // while recording, leave out today's files from the last five minutes (kkmmss)
                                    if (toSeconds(h) < toSeconds(s) - 300) {
                                        mNames.add(item.mFileName);
                                        if (externalStorage.checkCacheFileExist(getCacheDir().getPath(),
                                                item.mFileName.replace(".mp4", ".jpg"))) {
                                            item.mView = 1;
                                        } else {
                                            item.mView = 0;
                                        }
                                        mRecords.add(item);
                                    }
                                }

                            }
                        }
                    }
                }
            }

            // Both lists are reversed together so names and records keep the same positions.
            Collections.reverse(mRecords);
            Collections.reverse(mNames);

            if (type.equals("schedule")) {
                runOnUiThread(() -> {
                    mFull.setRecList(this, mRecords);
                    mFull.setDownload(downloadCbxShow);
                });
            } else if (type.equals("md")) {
                runOnUiThread(() -> {
                    mEvent.setRecList(this, mRecords);
                    mEvent.setDownload(downloadCbxShow);
                });
            }
        };

        handler.post(showListRunnable);
    }

    /**
     * Converts an hhmmss integer to seconds of the day. For example, 235959 gives 23*3600 + 59*60
     * + 59 = 86399. If the hour digits read 24, % 24 turns them into 0.
     */
    private int toSeconds(int hhmmss) {
        return (hhmmss / 10000 % 24) * 3600 + (hhmmss / 100 % 100) * 60 + hhmmss % 100;
    }

    /**
     * Returns the index of the first record named fileName + ".mp4", or -1.
     */
    private int getPositionByName(String fileName) {
        int p = -1;
        for (int i = 0; i < mRecLists.size(); i++) {

            if (mRecLists.get(i).mFileName.equals(fileName + ".mp4")) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "i: " + i);
                p = i;
                break;
            }
        }
        return p;
    }

    /**
     * Checks the file name only; type and date are not compared.
     */
    private boolean isExistRecList(RecList rec) {
        boolean exist = false;
        for (int i = 0; i < mRecLists.size(); i++) {
            if (mRecLists.get(i).mFileName.equals(rec.mFileName)) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    /**
     * Appends under the shared lock so parseJson's read of the head does not interleave with an
     * add.
     */
    private void addCommand(String command) {
        command_lock.lock();
        mCommands.add(command);
        command_lock.unlock();
    }

    private void removeCommand(String command) {
        command_lock.lock();
        mCommands.remove(command);
        command_lock.unlock();
    }
}
