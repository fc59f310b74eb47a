/*
 * Finds lights that are not yet paired with the current gateway, lists them with checkboxes, and
 * sends the chosen ones to the gateway to be added. Opening the screen puts the gateway into pair
 * mode. The gateway then reports candidate nodes through the ebee_notify callbacks. When isNewVer
 * is set, a local Bluetooth LE scan also runs and flags lights whose firmware version allows an
 * update. On confirm, selected MAC addresses go out in batches of eight. Each gateway
 * acknowledgement advances macCnt and sends the next batch. Selected remotes (type 12) wait for a
 * second phase in which pair mode is reopened and the gateway must report them before they are
 * sent. The many boolean fields are the shared state that links these asynchronous callbacks, so
 * their order of updates matters.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telink.bluetooth.LeBluetooth;
import com.telink.bluetooth.light.DeviceInfo;

import java.util.ArrayList;
import java.util.Arrays;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Bluetooth.BltcBTLCommand;
import tw.com.ralmefen.bncblegateway.Bluetooth.TelinkLightService;
import tw.com.ralmefen.bncblegateway.P2PConnect.P2P_Port;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Activity bound to one gateway picked by the "POSITION" extra. Gateway events arrive through the
 * overridden ebee_ hooks, and Bluetooth LE results arrive through the BltcBTLCommand callback set
 * in bluetoothScan.
 */
public class BltcNewLightSelectActivity extends Bltc_eBEEActivity {
    private static final int SCAN_OLD_LIGHT_SECOND = 5;
    private static final int SCAN_BUSY_DISMISS_SECOND = 13;
    private static final int SCAN_NEW_LIGHT_SECOND = 13;
    /**
     * Seconds the remote phase waits for the gateway to report newly paired remotes before
     * getRemoteRunnable gives up and counts one more failure.
     */
    private static final int ADD_REMOTE_TIMEOUT = 15;
    private Context mContext;
    /**
     * mHandler carries scan, busy-dialog and finish timers and is emptied in onPause.
     * mCountingHandler is only emptied there and in onDestroy.
     */
    private Handler mHandler = new Handler();
    private Handler mCountingHandler = new Handler();
    private NewLightListAdapter newLightListAdapter;
    private BltcBusyDialog busyDialog;
    private BltcDialogMessage noBluetoothMessag, exceedMessage, failedsMessage, addFailedMessage, pairStopMessage;
    private BltcDialogConfirm dialogConfirm, openBluetoothConfirm;
    private BltcDialogInfo dialogAddLight;
    private ArrayList<NewLight> newLights;
    /**
     * State flags shared by the callbacks. addRemote marks the second phase that adds remotes.
     * existRemote means remotes were selected and still wait for that phase. pairMode is true from
     * a scan until the first code-0 change notice. longClick is the hidden mode toggled from the
     * title. isAdd is set once confirm has been pressed. showing means the old-light dialog has
     * been shown for the current scan.
     */
    private boolean scanLight, rescanClick, bluetoothRegister, isNewVer, oldLightShow, Broadcast, addRemote, existRemote, isOpenPort, pairMode = true, longClick, backstage, newRemoteAdd, busyCancel, showInfo, showing, isAdd;
    /**
     * macSize is the number of MAC batches and macCnt is the index of the batch last sent.
     * failLights adds up failure counts reported by the gateway. busyCnt is only ever 0 or 1,
     * recording whether the busy dialog is up.
     */
    private int titleCnt, failLights, busyCnt, macSize, macCnt;
    /**
     * One comma-separated, quoted MAC list per batch of up to eight lights, filled only when more
     * than one batch is needed.
     */
    private String[] macS;
    /**
     * Static, so a single command object is shared by every instance of this screen. Each teardown
     * path sets it to null after destroying it, which lets onStart build a fresh one.
     */
    public static BltcBTLCommand bltcBTLCommand;
    /**
     * Nodes the gateway reports during the remote phase, matched by MAC against addRemotes.
     */
    private ArrayList<NewLight> lights = new ArrayList<>();
    /**
     * Remotes picked by the user and held back from the first batch. isExist is set once the
     * gateway reports the matching MAC.
     */
    private ArrayList<NewRemote> addRemotes;
    /**
     * Lights from the local scan whose version passed updateEnable. It is static, cleared at every
     * scan, and pruned when the gateway lists the same MAC as new.
     */
    public static ArrayList<NodeItem> oldLights = new ArrayList<>();
    private Runnable countRunnable, backRunnable;
    private Runnable busyDismissRunnable;
    private Runnable succeedRunnable;
    private Runnable rescanClickRunnable;
    private Runnable addRemoteRunnable;
    private Runnable getRemoteRunnable;
    private TextView debugTxv;
    /**
     * Unlike mHandler, this handler is not emptied in onPause, so the delayed finish posted by the
     * back paths and the remote timeout still run after the screen loses focus.
     */
    public Handler handler = new Handler();

    /**
     * Resets every flag and counter, builds the list adapter and the dialogs, and prepares the
     * runnables that later timers post. Scanning does not start here; it starts from onStart and
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_new_light_select);
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        scanLight = true;
        oldLightShow = false;
        rescanClick = false;
        showInfo = false;
        Broadcast = false;
        bluetoothRegister = false;
        isNewVer = false;
        longClick = false;
        addRemote = false;
        existRemote = false;
        showing = false;
        newRemoteAdd = false;
        busyCancel = false;
        failLights = 0;
        titleCnt = 0;
        isAdd = false;
        isOpenPort = false;
        macCnt = 0;
        busyCnt = 0;
        lights = new ArrayList<>();
        addRemotes = new ArrayList<>();
        newLights = new ArrayList<>();
        // Created here and again in onStart if a teardown has set it to null in between.
        bltcBTLCommand = new BltcBTLCommand(this, this.getAssets());
        newLightListAdapter = new NewLightListAdapter(this);
        // Posted 5 seconds after a finished add. The failure and pair-stop dialogs cancel it, so
        // the screen only closes by itself when nothing went wrong.
        succeedRunnable = () -> {
            if (dialogAddLight != null) {
                runOnUiThread(() -> dialogAddLight.dismiss());
            }
            finish();
        };
        rescanClickRunnable = () -> {
            rescanClick = false;
        };
        debugTxv = (TextView) findViewById(R.id.text_debug);
        ListView newDevice = (ListView) findViewById(R.id.list_new_device);
        newDevice.setAdapter(newLightListAdapter);
        ImageView backBtn = (ImageView) findViewById(R.id.button_back_select_new_light);
        backBtn.setOnClickListener(onClickListener);
        ImageView refresh = findViewById(R.id.image_refresh);
        refresh.setOnClickListener(onClickListener);
        TextView title = findViewById(R.id.text_select_new_light_label);
        title.setOnClickListener(onClickListener);
        Button confirm = (Button) findViewById(R.id.button_confirm);
        confirm.setOnClickListener(onClickListener);
        mContext = this;
        failedsMessage = new BltcDialogMessage(mContext);
        addFailedMessage = new BltcDialogMessage(mContext);
        pairStopMessage = new BltcDialogMessage(mContext);
        busyDialog = new BltcBusyDialog(mContext);
        // Cancelling the busy dialog once tears down the Bluetooth command and finishes after 3
        // seconds. busyCancel blocks repeat cancels. busyCnt is lowered before busyShow, so the
        // dialog is shown again: for example, busyCnt 1 becomes 0, and busyShow raises it back to
        // 1 and shows the dialog, keeping the user waiting until finish.
        busyDialog.setBusyCancel(() -> {
            if (!busyCancel) {
                busyCancel = true;
                busyCnt--;
                busyShow();
                if (backRunnable == null) {
                    backRunnable = this::finish;
                    handler.postDelayed(backRunnable, 3000);
                }
                if (bltcBTLCommand != null) {
                    bltcBTLCommand.removeEventListener();
                    TelinkLightService.Instance().disconnect();
                    bltcBTLCommand.doDestroy();
                    bltcBTLCommand = null;
                }
            }
        });
        dialogConfirm = new BltcDialogConfirm(mContext);
        openBluetoothConfirm = new BltcDialogConfirm(mContext);
        noBluetoothMessag = new BltcDialogMessage(mContext);
        exceedMessage = new BltcDialogMessage(mContext);
        setDialogConfirm();
        busyDismissRunnable = this::busyDismiss;
        // Timeout for the remote phase. It leaves the phase and reports completion with failLights
        // raised by one. With failLights at 0 the message says one light failed, and the screen
        // does not close automatically.
        getRemoteRunnable = () -> {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "getRemoteRunnable");
            addRemote = false;
            existRemote = false;
            addNodesSuccess(String.valueOf(++failLights));
        };
    }

    /**
     * Handles the back arrow, the refresh icon, taps on the title, and the confirm button.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Leaves pair mode, releases the Bluetooth command, keeps the busy dialog up, and
                // closes after 3 seconds so the gateway has time to handle the exit.
                case R.id.button_back_select_new_light:
                    eBEE_gateway.socketConnect.exitPairMode();
                    if (bltcBTLCommand != null) {
                        bltcBTLCommand.removeEventListener();
                        TelinkLightService.Instance().disconnect();
                        bltcBTLCommand.doDestroy();
                        bltcBTLCommand = null;
                    }
                    busyShow();
                    // The null check lets only the first back action schedule a finish, so
                    // repeated taps do not queue more.
                    if (backRunnable == null) {
                        backRunnable = () -> finish();
                        handler.postDelayed(backRunnable, 3000);
                    }
                    break;

                // rescanClick blocks repeat refreshes. It is cleared by rescanClickRunnable 20
                // seconds after the local scan starts, or when the gateway reports that broadcast
                // has stopped.
                case R.id.image_refresh:
                    if (!rescanClick) {
                        rescanClick = true;
                        reScanNewLight();
                    }
                    break;

                // Hidden gesture. Ten taps, each within 2 seconds of the one before, toggle
                // longClick and isNewVer and leave pair mode; the resulting pair-mode-closed
                // notice then starts a fresh scan. Every third tap below ten shows the new and old
                // list sizes in the debug text.
                case R.id.text_select_new_light_label:
                    titleCnt++;
                    if (titleCnt == 10) {
                        titleCnt = 0;
                        longClick = !longClick;
                        eBEE_gateway.socketConnect.exitPairMode();
                        busyShow();
                        isNewVer = !isNewVer;
                    } else if (titleCnt % 3 == 0) {
                        runOnUiThread(() -> {
                            String s = "";
                            if (newLights != null) {
                                s = "new: " + newLights.size() + " ";
                            }
                            if (oldLights != null) {
                                s += "old: " + oldLights.size() ;
                            }

                            debugTxv.setText(s);
                            debugTxv.setVisibility(View.VISIBLE);
                        });
                    }
                    // The runnable is created once and reposted on every tap, so the counter
                    // resets 2 seconds after the last tap.
                    if (countRunnable == null) {
                        countRunnable = () -> {
                            titleCnt = 0;
                        };
                    }
                    handler.removeCallbacks(countRunnable);
                    handler.postDelayed(countRunnable, 2000);
                    break;

                // With nothing checked this does nothing. Otherwise it checks the node limit and
                // starts the add.
                case R.id.button_confirm:
                    if (getSelectCount() != 0) {
                        isAdd = true;
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "getSelectCount: " + getSelectCount() + ", NODES: " + eBEE_gateway.socketConnect.NODES.size());
                        // The selection and the nodes the gateway already has must total 128 or
                        // fewer. For example, 5 selected with 125 existing gives 130, so the
                        // exceed dialog is shown and nothing is sent.
                        if (getSelectCount() + eBEE_gateway.socketConnect.NODES.size() > 128) {
                            showExceed();
                            return;
                        }
                        changeSelectedLightToUserMesh();
                    }
                    break;
            }
        }
    };


    /**
     * Closes at once while eBEEApplication reports the app in the background. Otherwise it makes
     * sure a command object exists, sets it to version-only with the OTA listener, and installs
     * the scan callback before onResume starts the scan.
     */
    protected void onStart() {
        super.onStart();
        backstage = eBEEApplication.isBackstage;
        if (backstage) {
            finish();
        } else {
            if (bltcBTLCommand == null) {
                bltcBTLCommand = new BltcBTLCommand(this, this.getAssets());
            }
            bltcBTLCommand.setOnlyVersion(true);
            bltcBTLCommand.addOTAEventListener();
            bluetoothScan();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only when onStart did not close the screen and the gateway connection exists.
        if (!backstage && eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            resume();
        }
    }

    /**
     * Records that the gateway port is open. A pair-mode-opened notice is only acted on once this
     * flag is set.
     */
    @Override
    protected void ebee_open_port(P2P_Port port) {
        super.ebee_open_port(port);
        isOpenPort = true;
    }

    /**
     * The two firmware checks, built with arguments 1 and 2, decide isNewVer (whether a local scan
     * runs and rows call setNodeShow) and newRemoteAdd (whether remotes are added in the first
     * batch like other lights). The list is then emptied before Bluetooth is checked.
     */
    private void resume() {
        BltcFWUpdateCheck fwUpdateCheck = new BltcFWUpdateCheck(this, this, eBEE_position, eBEE_gateway, 1, null, null);
        isNewVer = fwUpdateCheck.getNewVer();
        BltcFWUpdateCheck fwUpdateCheckRemote = new BltcFWUpdateCheck(this, this, eBEE_position, eBEE_gateway, 2, null, null);
        newRemoteAdd = fwUpdateCheckRemote.getNewVer();
        ShowMessenge.DbgLog(getClass().getSimpleName(), "getNewVersion: " + isNewVer);
        newLights.clear();
        newLightListAdapter.notifyListDataChanged();
        isBluetoothEnable();
    }

    /**
     * Devices without Bluetooth LE support get a message and no scan. Otherwise the state receiver
     * is registered, and the scan starts now or after the user enables Bluetooth, when the
     * STATE_ON broadcast arrives.
     */
    private void isBluetoothEnable() {
        if (!LeBluetooth.getInstance().isSupport(getApplicationContext())) {
            showNoBluetooth();
        } else {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // A high priority puts this receiver ahead of lower-priority receivers for the
            // state-change broadcast.
            filter.setPriority(999);
            registerReceiver(mReceiver, filter);
            bluetoothRegister = true;
            ShowMessenge.DbgLog(getClass().getSimpleName(), "bluetooth " + LeBluetooth.getInstance().isEnabled());
            if (!LeBluetooth.getInstance().isEnabled()) {
                showBluetoothOpen();
            } else {
                scanNewLight();
            }
        }
    }

    /**
     * Node lists for other gateways are ignored. Outside the remote phase, the list goes to
     * notifyDataSetChanged to build the new-light rows.
     */
    protected void ebee_notifyPairNode(String did, ArrayList<NodeItem> nodes) {
        super.ebee_notifyPairNode(did, nodes);
        if (did.equals(eBEE_gateway.mDID)) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), nodes.toString());
            // Remote phase. Type-12 nodes not already in lights are recorded, with a leading "*"
            // dropped from the name. Any selected remote whose MAC now appears is marked as
            // existing.
            if (addRemote) {
                boolean remoteAdd = false;
                for (int i = 0; i < nodes.size(); i++) {
                    boolean isDetected = false;
                    for (int j = 0; j < lights.size(); j++) {
                        if (lights.get(j).mac.equals(nodes.get(i).mac))
                            isDetected = true;
                    }
                    if (!isDetected) {
                        if (nodes.get(i).typeId == 12) {
                            //add remote
                            NewLight light = new NewLight();
                            light.meshId = nodes.get(i).meshId;
                            if (nodes.get(i).nodeName.contains("*"))
                                light.nodeName = nodes.get(i).nodeName.substring(1);
                            else
                                light.nodeName = nodes.get(i).nodeName;
                            light.mac = nodes.get(i).mac;
                            light.typeId = nodes.get(i).typeId;
                            light.isChecked = false;
                            lights.add(light);
                        }
                    }
                }
                // remoteAdd becomes true as soon as one selected remote has been reported, even if
                // others are still missing.
                for (int i = 0; i < lights.size(); i++) {
                    for (int j = 0; j < addRemotes.size(); j++) {
                        if (lights.get(i).mac.equals(addRemotes.get(j).mac)) {
                            addRemotes.get(j).isExist = true;
                            remoteAdd = true;
                        }
                    }
                }
                // Each report restarts the 15-second timeout, so the phase ends only after 15
                // seconds with no new report.
                handler.removeCallbacks(getRemoteRunnable);
                handler.postDelayed(getRemoteRunnable, ADD_REMOTE_TIMEOUT * 1000);
                // When a selected remote has appeared, the timeout is dropped. After 3 seconds the
                // add runs again with addRemote still set, so this time only remotes go into the
                // batches.
                if (remoteAdd) {
                    if (addRemoteRunnable == null) {
                        addRemoteRunnable = () -> {
                            newLightListAdapter.notifyListDataChanged();
                            changeSelectedLightToUserMesh();
                        };
                    }
                    handler.removeCallbacks(getRemoteRunnable);
                    mHandler.removeCallbacks(addRemoteRunnable);
                    mHandler.postDelayed(addRemoteRunnable, 3000);
                }
            } else {
                notifyDataSetChanged(nodes);
            }
        }
    }

    /**
     * Broadcast true keeps the busy dialog up. Broadcast false dismisses it after one second,
     * frees the refresh button, and shows the old-light dialog if the local scan found old lights
     * while broadcast was running.
     */
    protected void ebee_notifyBroadcast(String did, boolean broadcast) {
        super.ebee_notifyBroadcast(did, broadcast);
        if (did.equals(eBEE_gateway.mDID)) {
            Broadcast = broadcast;
            if (!broadcast) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "Broadcast stop");
                rescanClick = false;
                mHandler.postDelayed(busyDismissRunnable, 1000);
                if (oldLightShow && !showing) {
                    showOldLightExist();
                }
            } else {
                busyShow();
            }
        }
    }

    /**
     * Change notices for this gateway, chosen by methodCode.
     */
    protected void ebee_notifyChange(String did, int methodCode, String message) {
        super.ebee_notifyChange(did, methodCode, message);
        if (did.equals(eBEE_gateway.mDID)) {
            switch (methodCode) {
                // The first code-0 notice after a scan, with pairMode set, only leaves pair mode,
                // unless the hidden mode is on. Later code-0 notices outside the remote phase are
                // treated as add completion, with the message holding the failure count.
                case 0:
                    if (!addRemote) {
                        if (pairMode) {
                            if (!longClick) {
                                pairMode = false;
                                eBEE_gateway.socketConnect.exitPairMode();
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "ebee_notifyChange exitPairMode");
                            }
                        } else {
                            addNodesSuccess(message);
                        }
                    }
                    break;

                // Acknowledges one batch. Example with 17 lights: macSize is 3. The first ack
                // raises macCnt to 1, sends macS[1] after 500 ms, and shows 33%. The second sends
                // macS[2]. The third reaches macSize and finishes. A non-empty message is added to
                // failLights as a number.
                case 2:
                    macCnt++;
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "macCnt: " + macCnt);
                    if (macCnt < macSize) {
                        if (macS.length > 0) {
                            if (!macS[macCnt].equals("")) {
                                // The lambda reads the field macCnt when it runs, not when it is
                                // posted, so macCnt must not change during the 500 ms delay.
                                handler.postDelayed(() -> eBEE_gateway.socketConnect.addUnpairNodes(macS[macCnt]), 500);
                            }
                            showPercent();
                        }
                        if (!message.equals("")) {
                            failLights += Integer.parseInt(message);
                        }
                    } else {
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "existRemotee: " + existRemote);
                        // After the last batch, any selected remotes start the remote phase:
                        // leaving pair mode leads ebee_notifyPairMode to reopen it with addRemote
                        // set.
                        if (existRemote) {
                            showNewLightInfo();
                            addRemote = true;
                            eBEE_gateway.socketConnect.exitPairMode();
                        } else {
                            if (!message.equals("")) {
                                failLights += Integer.parseInt(message);
                            }
                            addNodesSuccess(String.valueOf(failLights));
                        }
                    }
                    break;

                // Only shows a short failure toast; no state changes.
                case 6:
                    runOnUiThread(() -> {
                        ShowMessenge.showToastMessengeSHORT(mContext, getString(R.string.ebee_alert_web_api_command_failed));
                    });
                    break;
            }
        }
    }

    /**
     * Reacts to the gateway opening or closing pair mode. The branch depends on the hidden mode,
     * the remote phase, and whether an add is in progress.
     */
    protected void ebee_notifyPairMode(String did, boolean isopen) {
        if (eBEE_gateway.mDID.equals(did)) {
            // In hidden mode a close during the remote phase reopens pair mode, and any other
            // close starts a fresh scan of the emptied list.
            if (longClick) {
                if (addRemote) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "1 inPairMode: " + isopen);
                    if (!isopen) {
                        eBEE_gateway.socketConnect.enterPairMode(0);
                    }
                } else {
                    if (!isopen) {
                        mHandler.postDelayed(busyDismissRunnable, 500);
                        newLights.clear();
                        newLightListAdapter.notifyListDataChanged();
                        scanNewLight();
                    }
                }
            } else {
                // In the remote phase a close reopens pair mode with argument 0, and the following
                // open restarts the 15-second remote timeout.
                if (addRemote) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "2 inPairMode: " + isopen);
                    if (!isopen) {
                        eBEE_gateway.socketConnect.enterPairMode(0);
                    } else {
                        handler.removeCallbacks(getRemoteRunnable);
                        handler.postDelayed(getRemoteRunnable, ADD_REMOTE_TIMEOUT * 1000);
                    }
                } else {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "3 inPairMode: " + isopen);
                    if (!isopen) {
                        showPairModeStop();
                    } else {
                        // An open notice with the port ready advances the batches in the same way
                        // as a code-2 ack, but adds no failures. Before confirm it starts a rescan
                        // instead.
                        if (isOpenPort) {
                            if (isAdd) {
                                macCnt++;
                                if (macCnt < macSize) {
                                    if (macS.length > 0) {
                                        if (!macS[macCnt].equals("")) {
                                            handler.postDelayed(() -> eBEE_gateway.socketConnect.addUnpairNodes(macS[macCnt]), 500);
                                        }
                                        showPercent();
                                    }
                                } else {
                                    ShowMessenge.DbgLog(getClass().getSimpleName(), "existRemotee: " + existRemote);
                                    if (existRemote) {
                                        showNewLightInfo();
                                        addRemote = true;
                                        eBEE_gateway.socketConnect.exitPairMode();
                                    } else {
                                        addNodesSuccess(String.valueOf(failLights));
                                    }
                                }
                            } else {
                                reScanNewLight();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The first three messages only set the text of dialogConfirm without showing it. "Add Light
     * Failed" shows the failure dialog and cancels the automatic close.
     */
    protected void ebee_disconnect(String did, String message) {
        super.ebee_disconnect(did, message);
        if (did.equals(eBEE_gateway.mDID)) {
            switch (message) {
                case "Full":
                case "Offline":
                case "Not found device":
                    dialogConfirm.setMessage(message);
                    break;
                case "Add Light Failed":
                    showAddFailed();
                    break;
            }
        }
    }

    /**
     * Hides the busy dialog and unregisters the Bluetooth receiver. bluetoothRegister is not
     * cleared here, so a later onStop may unregister again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (busyDialog != null) {
            busyDismiss();
        }
        if (bluetoothRegister) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, and this catch only logs it.
            try {
                unregisterReceiver(mReceiver);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Leaves pair mode whenever the screen loses focus, so the gateway does not stay pairing in
     * the background.
     */
    protected void onPause() {
        super.onPause();
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            eBEE_gateway.socketConnect.exitPairMode();
        }
        // Drops pending scans, busy dismissals, and the automatic close. Timers on handler, such
        // as the back finish and the remote timeout, survive.
        mHandler.removeCallbacksAndMessages(null);
        mCountingHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Releases the Bluetooth command before the base class is destroyed, unless finish or a back
     * path has already set it to null.
     */
    protected void onDestroy() {
        mCountingHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        if (bltcBTLCommand != null) {
            bltcBTLCommand.removeEventListener();
            TelinkLightService.Instance().disconnect();
            bltcBTLCommand.doDestroy();
            bltcBTLCommand = null;
        }
        bluetoothRegister = false;
        super.onDestroy();
    }

    /**
     * BroadcastReceiver for receiving the states related to BluetoothAdapter
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        // Only STATE_ON acts. It starts the gateway scan, or shows the old-light dialog when
        // scanLight is false. The other states are only logged.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "藍芽關閉");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "正在關閉藍芽");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "藍芽開啟");
                        if (scanLight) {
                            scanNewLight();
                        } else {
                            showOldLightExist();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "正在打開藍芽");
                        break;
                }
            }
        }
    };

    /**
     * check light list has same as name
     *
     * @param lightName - name of light
     * @return true if it is already in list. false if it is not in list.
     */
    private boolean isNewLightsExistName(String lightName) {
        for (NewLight light : newLights) {
            if (light.nodeName.equals(lightName)) return true;
        }
        return false;
    }

    /**
     * Linear search by MAC, returning true on the first match.
     */
    private boolean isNewLightsExistMac(String mac) {
        for (NewLight light : newLights) {
            if (light.mac.equals(mac)) return true;
        }
        return false;
    }

    private boolean isNewLightsAllChecked() {
        // Starts false for an empty list, so the select-all box stays unchecked when there are no
        // rows.
        boolean isAll = newLights.size() != 0;
        for (int i = 0; i < newLights.size(); i++) {
            if (!newLights.get(i).isChecked) {
                isAll = false;
                break;
            }
        }
        return isAll;
    }

    /**
     * Counts checked rows. It is called several times on confirm and returns the same value each
     * time while the user is not tapping.
     */
    private int getSelectCount() {
        int count = 0;
        for (int i = 0; i < newLights.size(); i++) {
            if (newLights.get(i).isChecked)
                count++;
        }
        return count;
    }

    /**
     * True when every queued remote has been reported, and also true when none are queued.
     */
    private boolean isexistRemotee() {
        for (int i = 0; i < addRemotes.size(); i++) {
            if (!addRemotes.get(i).isExist) {
                return false;
            }
        }
        return true;
    }

    /**
     * Default buttons that only dismiss. showOldLightExist replaces the listener when it reuses
     * this dialog.
     */
    public void setDialogConfirm() {
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }

            @Override
            public void onNegativeButtonClick(View v) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
    }

    /**
     * Starts a fresh discovery: clears all three lists and the checkbox rows, shows the busy
     * dialog, and asks the gateway to enter pair mode. Argument 1 is used with a local scan after
     * 5 seconds when isNewVer is set; argument 0 is used with no local scan otherwise.
     */
    private void scanNewLight() {
        newLights.clear();
        lights.clear();
        oldLights.clear();
        newLightListAdapter.clearCheckBox();
        newLightListAdapter.notifyListDataChanged();
        busyShow();
        // The local scan runs only if Bluetooth is still on 5 seconds later. It cancels the
        // 13-second dismissal, so the busy dialog then stays until another path, such as the
        // broadcast-stop notice, dismisses it.
        Runnable scan = () -> {
            if (LeBluetooth.getInstance().isEnabled()) {
                bltcBTLCommand.startScan(0);
                mHandler.removeCallbacks(busyDismissRunnable);
                busyShow();
            }
        };
        // Set so the first code-0 notice after this scan only leaves pair mode.
        pairMode = true;
        if (isNewVer) {
            mHandler.postDelayed(scan, SCAN_OLD_LIGHT_SECOND * 1000);
            eBEE_gateway.socketConnect.enterPairMode(1);
        } else {
            eBEE_gateway.socketConnect.enterPairMode(0);
        }
        // Without the local scan, the busy dialog closes 13 seconds after the request.
        mHandler.postDelayed(busyDismissRunnable, SCAN_NEW_LIGHT_SECOND * 1000);
    }

    /**
     * Like scanNewLight, but asks the gateway to rescan instead of entering pair mode, and allows
     * the old-light dialog to appear again for this pass.
     */
    private void reScanNewLight() {
        newLights.clear();
        lights.clear();
        oldLights.clear();
        newLightListAdapter.clearCheckBox();
        newLightListAdapter.notifyListDataChanged();
        mHandler.removeCallbacks(busyDismissRunnable);
        busyShow();
        showing = false;
        oldLightShow = false;
        Runnable scan = () -> {
            if (LeBluetooth.getInstance().isEnabled()) {
                mHandler.removeCallbacks(busyDismissRunnable);
                bltcBTLCommand.startScan(0);
                busyShow();
                // Releases the refresh button 20 seconds after the local scan starts. Without
                // isNewVer this runnable is not posted, and only the broadcast-stop notice clears
                // rescanClick.
                mHandler.postDelayed(rescanClickRunnable, 20 * 1000);
            }
        };
        ShowMessenge.DbgLog(getClass().getSimpleName(), "isNewVer: " + isNewVer);
        if (isNewVer) {
            mHandler.postDelayed(scan, SCAN_OLD_LIGHT_SECOND * 1000);
        }
        // The rescan request goes out at once, even when the local scan is still 5 seconds away.
        eBEE_gateway.socketConnect.sendPairRescan();
        mHandler.postDelayed(busyDismissRunnable, SCAN_NEW_LIGHT_SECOND * 1000);
    }

    /**
     * Turns a gateway node list into new-light rows. Only names starting with "*" count as new;
     * the star is removed, and duplicate MACs are skipped. The loop writes the star prefix back
     * into the caller's list in hidden mode.
     */
    private void notifyDataSetChanged(ArrayList<NodeItem> nodes) {
        if (nodes != null) {
            for (int i = 0; i < nodes.size(); i++) {
                // Hidden mode prefixes every name with "*", so all reported nodes are listed as
                // new. For example, "Lamp" becomes "*Lamp" and is shown as "Lamp".
                if (longClick) {
                    nodes.get(i).nodeName = "*" + nodes.get(i).nodeName;
                }
                if (nodes.get(i).nodeName.startsWith("*")) {
                    boolean isDetected = false;
                    for (int j = 0; j < newLights.size(); j++) {
                        if (newLights.get(j).mac.equals(nodes.get(i).mac))
                            isDetected = true;
                    }
                    if (!isDetected) {
                        // A light the gateway reports as new is no longer treated as an old light
                        // needing an update. At most one matching entry is removed.
                        for (int j = oldLights.size() - 1; j >= 0; j--) {
                            if (oldLights.get(j).mac.equals(nodes.get(i).mac)) {
                                oldLights.remove(j);
                                break;
                            }
                        }
                        NewLight light = new NewLight();
                        light.meshId = nodes.get(i).meshId;
                        if (nodes.get(i).nodeName.startsWith("*"))
                            light.nodeName = nodes.get(i).nodeName.substring(1);
                        else
                            light.nodeName = nodes.get(i).nodeName;
                        light.nodeName = nodes.get(i).nodeName.substring(1);
                        light.mac = nodes.get(i).mac;
                        light.typeId = nodes.get(i).typeId;
                        light.isChecked = false;
                        newLights.add(light);
                    }
                }
            }
            if (newLights.size() > 0) {
                newLightListAdapter.notifyListDataChanged();
            }
        }
    }

    /**
     * The progress dialog is built and shown only once per screen, guarded by showInfo.
     * showPercent later updates its message.
     */
    private void showNewLightInfo() {
        if (!showInfo) {
            dialogAddLight = new BltcDialogInfo(this);
            dialogAddLight.setTitle(getString(R.string.new_light_title));
            dialogAddLight.setMessage(getString(R.string.new_light_message));
            if (!isFinishing()) {
                showInfo = true;
                runOnUiThread(() -> {
                    dialogAddLight.show();
                });
            }
        }
    }

    /**
     * The message shows the total that would result and the number selected, matching the test on
     * confirm.
     */
    private void showExceed() {
        exceedMessage.setTitle(getString(R.string.group_alert_add_group_light_full_title));
        exceedMessage.setMessage(String.format(getString(R.string.light_message_total_count), getSelectCount() + eBEE_gateway.socketConnect.NODES.size()) + "\n" + getString(R.string.light_message_selected_count) + getSelectCount());
        exceedMessage.setButtonName(getString(R.string.button_i_know));
        exceedMessage.setOnButtonClickListener((View v) -> {
            runOnUiThread(() -> exceedMessage.dismiss());
        });
        if (!isFinishing()) {
            runOnUiThread(() -> exceedMessage.show());
        }
    }

    /**
     * After showing the progress dialog, waits 500 ms and then, on the UI thread, collects the
     * checked rows, splits their MACs into batches of eight, and sends the first batch with
     * addUnpairNodes.
     */
    private void changeSelectedLightToUserMesh() {
        showNewLightInfo();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int checkedCount = 0;
                        ArrayList<NewLight> checkedLight = new ArrayList<>();
                        StringBuilder macs = new StringBuilder();
                        for (int i = 0; i < newLights.size(); i++) {
                            if (newLights.get(i).isChecked) {
                                // When newRemoteAdd is set, every checked row, remote or not, goes
                                // into the first phase.
                                if (newRemoteAdd) {
                                    checkedCount++;
                                    checkedLight.add(newLights.get(i));
                                    ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "newLights: " + newLights.get(i).nodeName + ", count: " + checkedCount);
                                } else {
                                    // Otherwise lights go only in the first phase, while remotes
                                    // are queued in addRemotes and set existRemote. They go into
                                    // the batches only when this runs again with addRemote set.
                                    if (newLights.get(i).typeId != 12) {
                                        if (!addRemote) {
                                            checkedCount++;
                                            checkedLight.add(newLights.get(i));
                                            ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "newLights: " + newLights.get(i).nodeName + ", count: " + checkedCount);
                                        }
                                    } else {
                                        existRemote = true;
                                        ShowMessenge.DbgLog(getClass().getSimpleName(), "add remote 1");
                                        NewRemote remote = new NewRemote();
                                        remote.meshId = newLights.get(i).meshId;
                                        remote.nodeName = newLights.get(i).nodeName;
                                        remote.mac = newLights.get(i).mac;
                                        remote.typeId = newLights.get(i).typeId;
                                        remote.isChecked = newLights.get(i).isChecked;
                                        remote.isExist = false;
                                        addRemotes.add(remote);
                                        if (addRemote) {
                                            ShowMessenge.DbgLog(getClass().getSimpleName(), "add remote 2");
                                            existRemote = false;
                                            checkedLight.add(newLights.get(i));
                                        }
                                    }
                                }
                            }
                        }
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "size: " + checkedLight.size());
                        // Ceiling division: 17 checked lights gives 17 / 8 = 2 with remainder 1,
                        // so macSize is 3. 16 lights gives exactly 2. None gives 0.
                        if (checkedLight.size() % 8 != 0) {
                            macSize = (checkedLight.size() / 8) + 1;
                        } else {
                            macSize = (checkedLight.size() / 8);
                        }
                        macCnt = 0;
                        ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "macSize: " + macSize);

                        // Zero or one batch. The MACs are joined directly, each in single quotes,
                        // for example 'A','B','C', and macS keeps macSize empty slots that are not
                        // read in this path.
                        if (macSize < 2) {
                            macS = new String[macSize];
                            for (int i = 0; i < checkedLight.size(); i++) {
                                if (macs.length() > 0) {
                                    macs.append(",");
                                }
                                macs.append("'");
                                macs.append(checkedLight.get(i).mac);
                                macs.append("'");
                            }
                            if (!macs.toString().equals("")) {
                                eBEE_gateway.socketConnect.addUnpairNodes(macs.toString());
                            }
                            // When only remotes were selected, no batch is sent, and the remote
                            // phase starts right away by leaving pair mode.
                            if (macSize == 0 && existRemote) {
                                ShowMessenge.DbgLog(getClass().getSimpleName(), "add remote");
                                showNewLightInfo();
                                addRemote = true;
                                existRemote = false;
                                eBEE_gateway.socketConnect.exitPairMode();
                            }
                        } else {
                            // Several batches are filled in order. Slots start as empty strings so
                            // the first MAC in each slot gets no leading comma.
                            macS = new String[macSize];
                            Arrays.fill(macS, "");
                            for (int i = 0; i < checkedLight.size(); i++) {
                                // Integer division puts lights 0 to 7 in slot 0, 8 to 15 in slot
                                // 1, and so on.
                                int j = i / 8;
                                ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "j: " + j);
                                if (macS[j].length() > 0) {
                                    macS[j] += ",";
                                }
                                macS[j] += ("'" + checkedLight.get(i).mac + "'");
                            }
                            for (int i = 0; i < macS.length; i++) {
                                ShowMessenge.DbgLogWarm(getClass().getSimpleName(), "macS: " + i + " " + macS[i]);
                            }
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "macCnt: " + macCnt);

                            // Only the first batch is sent here. Each later one waits for the
                            // gateway ack in ebee_notifyChange or ebee_notifyPairMode.
                            if (!macS[macCnt].equals("")) {
                                eBEE_gateway.socketConnect.addUnpairNodes(macS[macCnt]);
                                showPercent();
                            }
                        }
                    }
                });
            }
        }, 500);
    }

    /**
     * A NodeItem plus the checked state of its row, so newLights and the checkboxes share an index
     * offset by one.
     */
    private class NewLight extends NodeItem {
        boolean isChecked;
    }

    /**
     * A queued remote, with isExist marking that the gateway has reported its MAC.
     */
    private class NewRemote extends NewLight {
        boolean isExist;
    }

    /**
     * The percentage is batches acknowledged over total batches, truncated to an integer. For
     * example, macCnt 1 of 3 gives 33.33, which becomes 33.
     */
    private void showPercent() {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "macS length: " + macS.length + ", macCnt: " + macCnt);
        int percent = (int) (((float) macCnt / macS.length) * 100);
        ShowMessenge.DbgLog(getClass().getSimpleName(), "percent: " + percent);
        runOnUiThread(() -> {
            dialogAddLight.setMessage(getString(R.string.new_light_message) + " " + percent + "%");
        });
    }

    /**
     * Ends the add. An empty error string counts as zero failures; a non-numeric string makes
     * parseInt throw NumberFormatException. The screen is set to close after 5 seconds unless
     * failures are reported, which shows a dialog instead.
     */
    private void addNodesSuccess(String errors) {
        addRemote = false;
        int failedLights = 0;
        if (!errors.equals(""))
            failedLights = Integer.parseInt(errors);
        // Posted before the failure check, so showFailedMessage must cancel it to keep the dialog
        // on screen.
        mHandler.postDelayed(succeedRunnable, 5000);
        ShowMessenge.DbgLog(getClass().getSimpleName(), "failedLights: " + failedLights);
        if (failedLights > 0) {
            showFailedMessage(failedLights);
        }
    }

    /**
     * Cancels the automatic close, swaps the progress dialog for a failure count, and finishes
     * when the user acknowledges.
     */
    private void showFailedMessage(int failedLights) {
        mHandler.removeCallbacks(succeedRunnable);
        failedsMessage.setTitle(getString(R.string.ebee_warning_title));
        failedsMessage.setMessage(String.format(getString(R.string.bt_many_lights), failedLights));
        failedsMessage.setButtonName(getString(R.string.button_i_know));
        failedsMessage.setOnButtonClickListener(v -> {
            runOnUiThread(() -> failedsMessage.dismiss());
            finish();
        });
        if (!isFinishing()) {
            runOnUiThread(() -> {
                dialogAddLight.dismiss();
                failedsMessage.show();
            });
        }
    }

    /**
     * Reuses dialogConfirm to offer the firmware update page for the old lights found by the local
     * scan. Confirm checks Bluetooth first. Cancel only dismisses, and the list stays usable.
     */
    private void showOldLightExist() {
        showing = true;
        busyDismiss();
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setMessage(getString(R.string.new_light_message_exist_old_light));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                if (!LeBluetooth.getInstance().isSupport(getApplicationContext())) {
                    showNoBluetooth();
                } else {
                    bluetoothRegister = true;
                    if (!LeBluetooth.getInstance().isEnabled()) {
                        showBluetoothOpen();
                    } else {
                        startLightUpdateList();
                    }
                }
            }

            @Override
            public void onNegativeButtonClick(View v) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });
        if (!isFinishing()) {
            runOnUiThread(() -> dialogConfirm.show());
        }
    }

    /**
     * Confirm asks the system to turn Bluetooth on, and the receiver continues on STATE_ON. Cancel
     * releases the Bluetooth command and runs the scan again.
     */
    private void showBluetoothOpen() {
        openBluetoothConfirm.setTitle(getString(R.string.bt_enable_bluetooth_title));
        openBluetoothConfirm.setMessage(getString(R.string.bt_enable_bluetooth_message));
        openBluetoothConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        openBluetoothConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                LeBluetooth.getInstance().enable(getApplicationContext());
            }

            @Override
            public void onNegativeButtonClick(View v) {
                runOnUiThread(() -> openBluetoothConfirm.dismiss());
                if (bltcBTLCommand != null) {
                    bltcBTLCommand.removeEventListener();
                    TelinkLightService.Instance().disconnect();
                    bltcBTLCommand.doDestroy();
                }
                bltcBTLCommand = null;
                scanNewLight();
            }
        });
        if (!isFinishing()) {
            runOnUiThread(() -> openBluetoothConfirm.show());
        }
    }

    /**
     * Row click handler. Row 0 is select-all; row n maps to newLights entry n - 1.
     */
    private class NewLightOnClickListener implements View.OnClickListener {
        private int mPosition;

        private NewLightOnClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            ArrayList<CheckBox> checkBoxes = newLightListAdapter.checkBoxes;
            // Select-all copies its own state to every other box and to every light.
            if (mPosition == 0) {
                boolean isChecked = checkBoxes.get(0).isChecked();
                for (int i = 1; i < checkBoxes.size(); i++) {
                    checkBoxes.get(i).setChecked(isChecked);
                    newLights.get(i - 1).isChecked = isChecked;
                }
                newLightListAdapter.notifyListDataChanged();
            } else {
                newLights.get(mPosition - 1).isChecked = checkBoxes.get(mPosition).isChecked();
                // Checking a row on the isNewVer path also sends setNodeShow with that light's
                // mesh id and MAC.
                if (newLights.get(mPosition - 1).isChecked && isNewVer) {
                    eBEE_gateway.socketConnect.setNodeShow(newLights.get(mPosition - 1).meshId, newLights.get(mPosition - 1).mac);
                }
                // Keeps the select-all box in step: it is checked only when every light is
                // checked.
                boolean isNewLightsAllChecked = isNewLightsAllChecked();
                checkBoxes.get(0).setChecked(isNewLightsAllChecked);
                newLightListAdapter.notifyListDataChanged();
            }
        }
    }

    /**
     * Rows come from checkBoxes, not from newLights: index 0 is select-all and each later index
     * holds one light, so getCount is the number of lights plus one, or zero when the list is
     * empty.
     */
    private class NewLightListAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<CheckBox> checkBoxes;
        /**
         * Records the MAC tag of each row so that setData adds only lights whose MAC has no row
         * yet.
         */
        private ArrayList<LightCheckBox> lightCheckBoxes;

        private NewLightListAdapter(Context context) {
            mContext = context;
            checkBoxes = new ArrayList<>();
            lightCheckBoxes = new ArrayList<>();
            setData();
        }

        @Override
        public int getCount() {
            return checkBoxes.size();
        }

        @Override
        public Object getItem(int position) {
            return checkBoxes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Binds each row and then stores the inflated CheckBox at its index, so the click listener
         * reads the state the user actually sees. The size check skips text and state for rows
         * with no matching light.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_bltc_new_light, null);
            }
            CheckBox box = view.findViewById(R.id.check_box_new_light);
            // A new listener is attached on every bind, so a recycled view always carries the
            // position it currently shows.
            box.setOnClickListener(new NewLightOnClickListener(position));
            if (position == 0) {
                box.setText(R.string.new_light_select_all);
            } else if (position - 1 < newLights.size()) {
                box.setText(newLights.get(position - 1).nodeName);
            }
            if (position == 0) {
                box.setChecked(isNewLightsAllChecked());
            } else {
                if (position - 1 < newLights.size()) {
                    box.setChecked(newLights.get(position - 1).isChecked);
                }
            }
            checkBoxes.set(position, box);
            return view;
        }

        /**
         * Only appends: the select-all box the first time any light exists, then one box per MAC
         * not already tagged. Rows are removed only by clearCheckBox.
         */
        private void setData() {
            if (newLights.size() > 0) {
                if (checkBoxes.size() == 0) {
                    CheckBox button = new CheckBox(mContext);
                    button.setText(R.string.new_light_select_all);
                    button.setTag("all");
                    checkBoxes.add(button);
                    LightCheckBox lightCheckBox = new LightCheckBox(button.getText().toString(), "all");
                    lightCheckBoxes.add(lightCheckBox);
                }
                for (int i = 0; i < newLights.size(); i++) {
                    boolean isExist = false;
                    for (int j = 0; j < lightCheckBoxes.size(); j++) {
                        if (newLights.get(i).mac.equals(lightCheckBoxes.get(j).tag)) {
                            isExist = true;
                        }
                    }
                    if (!isExist) {
                        CheckBox button = new CheckBox(mContext);
                        button.setText(newLights.get(i).nodeName);
                        button.setTag(newLights.get(i).mac);
                        checkBoxes.add(button);
                        LightCheckBox lightCheckBox = new LightCheckBox(newLights.get(i).nodeName, newLights.get(i).mac);
                        lightCheckBoxes.add(lightCheckBox);
                    }
                }
            }
        }

        /**
         * New empty lists make the next setData rebuild all rows from newLights.
         */
        private void clearCheckBox() {
            checkBoxes = new ArrayList<>();
            lightCheckBoxes = new ArrayList<>();
        }

        /**
         * setData runs on the caller's thread, and the list view is refreshed on the UI thread.
         */
        private void notifyListDataChanged() {
            setData();
            runOnUiThread(() -> newLightListAdapter.notifyDataSetChanged());
        }

        private class LightCheckBox {
            String text;
            String tag;

            private LightCheckBox(String name, String Mac) {
                text = name;
                tag = Mac;
            }
        }
    }

    /**
     * busyCnt acts as a flag, so repeated calls show the dialog at most once until busyDismiss
     * runs.
     */
    private void busyShow() {
        if (busyCnt == 0) {
            busyCnt++;
            if (!isFinishing()) {
                runOnUiThread(() -> busyDialog.show());
            }
        }
    }

    /**
     * Does nothing when the dialog is not counted as shown, so extra dismissals are harmless.
     */
    private void busyDismiss() {
        if (busyCnt > 0) {
            busyCnt--;
            ShowMessenge.DbgLog(getClass().getSimpleName(), "busy dismiss");
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }

    /**
     * Cancels the automatic close and replaces the progress dialog with a failure notice that
     * finishes the screen.
     */
    private void showAddFailed() {
        mHandler.removeCallbacks(succeedRunnable);
        addFailedMessage.setTitle(getString(R.string.ebee_warning_title));
        addFailedMessage.setMessage(getString(R.string.new_light_alert_add_failed));
        addFailedMessage.setButtonName(getString(R.string.button_i_know));
        addFailedMessage.setOnButtonClickListener(v -> {
            runOnUiThread(() -> addFailedMessage.dismiss());
            finish();
        });
        if (!isFinishing()) {
            runOnUiThread(() -> {
                dialogAddLight.dismiss();
                addFailedMessage.show();
            });
        }
    }

    /**
     * Pair mode closed outside an add: warns the user, cancels any pending close, and finishes on
     * acknowledgement.
     */
    private void showPairModeStop() {
        mHandler.removeCallbacks(succeedRunnable);
        pairStopMessage.setTitle(getString(R.string.ebee_warning_title));
        pairStopMessage.setMessage(getString(R.string.ebee_alert_pair_mode_close));
        pairStopMessage.setButtonName(getString(R.string.button_i_know));
        pairStopMessage.setOnButtonClickListener(v -> {
            runOnUiThread(() -> pairStopMessage.dismiss());
            finish();
        });
        if (!isFinishing()) {
            runOnUiThread(() -> pairStopMessage.show());
        }
        busyDismiss();
    }

    /**
     * Only shown; no button listener is set here, and no scan follows.
     */
    private void showNoBluetooth() {
        noBluetoothMessag.setTitle(getString(R.string.ebee_warning_title));
        noBluetoothMessag.setMessage(getString(R.string.bt_alert_not_support_bluetooth));
        noBluetoothMessag.setButtonName(getString(R.string.button_i_know));
        if (!isFinishing()) {
            runOnUiThread(() -> noBluetoothMessag.show());
        }
    }

    /**
     * Leaves pair mode after 5 seconds and opens the firmware update list for the same gateway
     * after 8, with the busy dialog up in between.
     */
    private void startLightUpdateList() {
        busyShow();
        mHandler.postDelayed(() -> eBEE_gateway.socketConnect.exitPairMode(), 5000);
        mHandler.postDelayed(() -> {
            busyDismiss();
            ShowMessenge.DbgLog(getClass().getSimpleName(), "next page");
            Intent next = new Intent(this, BltcLightUpdateListActivity.class);
            next.putExtra("POSITION", eBEE_position);
            startActivity(next);
        }, 8000);
    }

    /**
     * Installs the local scan callback. Results are stored in a list held by the callback, and
     * they are only examined when the scan reports completion.
     */
    private void bluetoothScan() {
        ArrayList<NodeItem> nodes = new ArrayList<>();
        bltcBTLCommand.setBTLCommandCallback(new BltcBTLCommand.BTLCommandCallback() {

            @Override
            public void NewLightsCallback(ArrayList<NodeItem> nodeItems) {
                // Each callback replaces the whole list, so only the latest results are
                // classified.
                nodes.clear();
                nodes.addAll(nodeItems);
            }

            @Override
            public void getInfo(String cmd, String macaddress, String data) {
                switch (cmd) {
                    // Sorts each scanned node by its meshOTA value. The value picks the version
                    // string passed to updateEnable, and nodes that pass are added to oldLights.
                    // Nodes with 0x06 or 0x08 are skipped.
                    case "LE_SCAN_COMPLETED":
                        for (int i = 0; i < nodes.size(); i++) {
                            if (nodes.get(i).meshOTA == 0x04) {
                                if (bltcBTLCommand.updateEnable(nodes.get(i).version, "V0.I")) {
                                    oldLights.add(nodes.get(i));
                                }
                            } else if (nodes.get(i).meshOTA == 0x03) {
                                if (bltcBTLCommand.updateEnable(nodes.get(i).version, "V0.3")) {
                                    oldLights.add(nodes.get(i));
                                }
                            } else if (nodes.get(i).meshOTA != 0x06 && nodes.get(i).meshOTA != 0x08) {
                                if (newRemoteAdd) {
                                    if (nodes.get(i).meshOTA == (byte) 0x20) {
                                        ShowMessenge.DbgLog(getClass().getSimpleName(), "newRemoteAdd meshOTA: 0x20");
                                        if (bltcBTLCommand.updateEnable(nodes.get(i).version, "V1.2")) {
                                            oldLights.add(nodes.get(i));
                                        }
                                    } else {
                                        ShowMessenge.DbgLog(getClass().getSimpleName(), "newRemoteAdd meshOTA: non");
                                        if (bltcBTLCommand.updateEnable(nodes.get(i).version, bltcBTLCommand.getFileVersion_04())) {
                                            oldLights.add(nodes.get(i));
                                        }
                                    }
                                } else {
                                    // Without newRemoteAdd, type-12 remotes from the local scan
                                    // become rows directly, and other nodes are checked against
                                    // the file version.
                                    if (nodes.get(i).typeId == 12) {
                                        //add remote
                                        NewLight light = new NewLight();
                                        light.meshId = nodes.get(i).meshId;
                                        light.nodeName = nodes.get(i).nodeName;
                                        // Colons are stripped so the MAC matches the form used in
                                        // gateway rows and in batches, for example "AA:BB" becomes
                                        // "AABB".
                                        light.mac = nodes.get(i).mac.replace(":", "");
                                        light.typeId = nodes.get(i).typeId;
                                        light.isChecked = false;
                                        newLights.add(light);
                                        if (newLights.size() > 0) {
                                            newLightListAdapter.notifyListDataChanged();
                                        }
                                    } else if (bltcBTLCommand.updateEnable(nodes.get(i).version, bltcBTLCommand.getFileVersion_04())) {
                                        oldLights.add(nodes.get(i));
                                    }
                                }
                            }
                        }
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "oldLights size: " + oldLights.size());
                        // oldLightShow records the finding so the dialog can appear later. It is
                        // shown now only if no gateway broadcast is running and it has not been
                        // shown yet; otherwise the broadcast-stop notice shows it.
                        if (oldLights.size() != 0) {
                            oldLightShow = true;
                            for (int i = 0; i < oldLights.size(); i++) {
                                ShowMessenge.DbgLog(getClass().getSimpleName(), oldLights.get(i).nodeName);
                            }
                            if (!Broadcast && !showing) {
                                showOldLightExist();
                            }
                        }
                        break;
                }
            }

            @Override
            public void otaFinish(NodeItem item, DeviceInfo deviceInfo) {

            }
        });
    }

    /**
     * Hardware back does the same as the back arrow: it leaves pair mode, releases Bluetooth, and
     * finishes after 3 seconds.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            eBEE_gateway.socketConnect.exitPairMode();
            busyShow();
            if (backRunnable == null) {
                backRunnable = this::finish;
                handler.postDelayed(backRunnable, 3000);
            }
            if (bltcBTLCommand != null) {
                bltcBTLCommand.removeEventListener();
                TelinkLightService.Instance().disconnect();
                bltcBTLCommand.doDestroy();
                bltcBTLCommand = null;
            }
            // Returning true consumes the key, so the default immediate close does not happen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Every exit path goes through here, so the Bluetooth command is released even when a timer or
     * a dialog ends the screen. The null check makes repeat calls harmless.
     */
    @Override
    public void finish() {
        if (bltcBTLCommand != null) {
            bltcBTLCommand.removeEventListener();
            TelinkLightService.Instance().disconnect();
            bltcBTLCommand.doDestroy();
            bltcBTLCommand = null;
        }
        super.finish();
    }

}
