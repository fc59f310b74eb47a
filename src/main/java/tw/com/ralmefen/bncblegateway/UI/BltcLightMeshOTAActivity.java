/*
 * Drives a firmware update of the lights in a gateway's mesh and shows how it went. Opening the
 * screen holds a dim-screen wake lock and sends an OTA start for the OTA code passed in the
 * intent, unless the gateway is already in OTA mode. Gateway callbacks then flow through
 * ebee_notifyOTA, which shows progress and reacts to the finish, cancel and error states. On
 * finish, the node list is requested 20 seconds later, and ebee_notifyOTAList matches each node's
 * firmware against the expected version to count successes and failures. The shared node lists and
 * counters are rebuilt on each list reply.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.OTAInfo;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcLightMeshOTAActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    /**
     * startOta becomes true once the start command is sent, so a later onResume neither takes a
     * new wake lock nor restarts the update.
     */
    private boolean startOta, newRemoteAdd;
    private ImageView imgBack;
    private RelativeLayout cancelBtn;
    private ProgressBar meshProgressBar;
    private TextView updateMesTxv, meshProgressTxv, meshResultTxv;
    private GridView lightGridView;
    private RelativeLayout layoutResult;

    private BltcDialogMessage dialogMessage;
    private BltcDialogConfirm dialogConfirm;
    private BltcBusyDialog busyDialog;
    /**
     * Stays at 0 or 1, because busyShow only increments from 0; it pairs one busyShow with one
     * busyDismiss.
     */
    private int busyCnt;

    private Handler handler;
    /**
     * Seconds to wait after the finish state before asking for the OTA list; multiplied by 1000
     * for postDelayed, giving 20000 ms.
     */
    private final int OTA_FINISH_WAITING = 20; // 20s
    /**
     * Snapshot of the gateway's nodes keyed by meshId as text, taken just before the start
     * command.
     */
    private HashMap<String, NodeItem> oldNodeItems;
    private BltcNodesIconListAdapter nodesAdapter;
    private ArrayList<NodeItem> nodeItems, showNodes;
    private ArrayList<OTAInfo> otaInfos;
    private int succeedCnt, failedCnt, otaCode;

    private PowerManager.WakeLock mWakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_light_mesh_ota);

        // Both extras default to 0 when absent, so a missing OTACODE starts an update for code 0.
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        otaCode = getIntent().getIntExtra("OTACODE", 0);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skipped once the update has been started, so returning to the screen does not send
        // another start.
        if (!startOta) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                    getString(R.string.app_name));
            mWakeLock.acquire();

            if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
                BltcFWUpdateCheck fwUpdateCheck = new BltcFWUpdateCheck(BltcLightMeshOTAActivity.this, BltcLightMeshOTAActivity.this,
                        eBEE_position, eBEE_gateway,2,null, null);

                // Result of the firmware check is kept in newRemoteAdd; the check itself needs a
                // live socket, hence the guard above.
                newRemoteAdd = fwUpdateCheck.getNewVer();
                if (!eBEE_gateway.mIsOTAMode) {
                    startMeshOTA();
                } else {
                    // The gateway is already updating, so no new start is sent; the cancel button
                    // is shown so the user can still abort.
                    runOnUiThread(() -> cancelBtn.setVisibility(View.VISIBLE));
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mWakeLock!=null)
            if(mWakeLock.isHeld())
                mWakeLock.release();
    }

    /**
     * Empty override that does not call super, so OTA-mode notifications do nothing on this
     * screen.
     */
    @Override
    protected void ebee_notifyOTAMode(String gatewayID, boolean isOtaMode) {

    }

    @Override
    protected void ebee_notifyOTA(String gatewayID, int otaCode, int state) {
        super.ebee_notifyOTA(gatewayID, otaCode, state);
        // Notifications for other gateways are ignored.
        if (eBEE_gateway.mDID.equals(gatewayID)) {
            this.otaCode = otaCode;
            // States 0 to 100 are a progress percentage; 101, 102 and 103 mean finish, cancel and
            // error, and any other value is ignored.
            if (state >= 0 && state <= 100) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "ota code: " + otaCode + ", progress: " + state);
                // The cancel button first appears once progress reaches 1%, because
                // setOTAFinish(false) hid it at start.
                if (state >= 1) {
                    if (cancelBtn.getVisibility() == View.INVISIBLE)
                        runOnUiThread(() -> cancelBtn.setVisibility(View.VISIBLE));
                }
                runOnUiThread(() -> {
                    meshProgressTxv.setText(getString(R.string.light_mesh_ota_progress) + " " + state + "%");
                    meshProgressBar.setProgress(state);
                });

            } else if (state == 101) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "ota finish");
                if(mWakeLock!=null)
                    if(mWakeLock.isHeld())
                        mWakeLock.release();
                busyShow();

                runOnUiThread(() -> {
                    // Pads the hex code to two digits, for example otaCode 10 gives "a" and then
                    // "0a", while 31 gives "1f" unchanged.
                    String mOTACode = "00".substring(0, 2 - Integer.toHexString(otaCode).length()) + Integer.toHexString(otaCode);
                    updateMesTxv.setText(String.format(getString(R.string.light_mesh_ota_code), mOTACode)+ getString(R.string.light_update_ota_finish));
                });

                // After the wait, the OTA list request leads to ebee_notifyOTAList, which closes
                // the busy dialog opened just above.
                handler.postDelayed(() -> eBEE_gateway.socketConnect.sendOTAList(), OTA_FINISH_WAITING * 1000);

            } else if (state == 102) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "ota cancel");
                if(mWakeLock!=null)
                    if(mWakeLock.isHeld())
                        mWakeLock.release();
                // A cancel state leaves the screen whether it came from this screen's cancel
                // button or from elsewhere.
                goActivity(MainActivity.class);

            } else if (state == 103) {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "ota error");
                if(mWakeLock!=null)
                    if(mWakeLock.isHeld())
                        mWakeLock.release();
                showErrorOTA();
            }
        }
    }

    @Override
    protected void ebee_notifyOTAList(String gatewayID,  ArrayList OTAList, ArrayList<NodeItem> nodes) {
        super.ebee_notifyOTAList(gatewayID, OTAList,nodes);
            if(gatewayID.equals(eBEE_gateway.mDID)) {

            // Closes the busy dialog that the finish state opened.
            busyDismiss();
            nodeItems.clear();
            nodeItems.addAll(nodes);
            otaInfos.clear();
            otaInfos.addAll(OTAList);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "nodes: " + nodes.toString());
            String firmwareVersion = "";
            // Looks up the expected firmware for this OTA code; if several entries match, the last
            // one wins, and if none match, the version stays empty.
            for (int i = 0; i < otaInfos.size(); i++) {
                if (otaInfos.get(i).otaCode == otaCode) {
                    firmwareVersion = otaInfos.get(i).firmwareVersion;
                }
            }
            ShowMessenge.DbgLog(getClass().getSimpleName(), "finalFirmwareVersion:" + firmwareVersion);
            String finalFirmwareVersion = firmwareVersion;
            runOnUiThread(() -> {
                lightGridView.setAdapter(nodesAdapter);
                //For OTA result
                succeedCnt = 0;
                failedCnt = 0;
                showNodes.clear();
                for (int i = 0; i < nodeItems.size(); i++) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "ota_code_compare:" +nodeItems.get(i).ota_code_compare + ", otaCode: " + otaCode);
                    if (nodeItems.get(i).ota_code_compare == otaCode) {
                        showNodes.add(nodeItems.get(i));
                        // Without an expected version, matching nodes are listed but counted
                        // neither as succeeded nor as failed.
                        if(!finalFirmwareVersion.equals("") ){
                            if (updateSuccess(nodeItems.get(i).firmwareRevision, finalFirmwareVersion)) succeedCnt++;
                            else failedCnt++;
                        }
                    }
                }
                ShowMessenge.DbgLog(getClass().getSimpleName(), "succeedCnt:" + succeedCnt + ", failedCnt: " + failedCnt);
                // Shows the back button and result area and hides cancel, ending the update view.
                setOTAFinish(true);

                runOnUiThread(() -> {
                    nodesAdapter.setData(eBEE_gateway, showNodes);
                    meshResultTxv.setText(String.format(getString(R.string.light_mesh_ota_result), succeedCnt, failedCnt));
                });
        });
        }
    }

    // Check light node fw update success
    private boolean updateSuccess(String rev,String finalFirmwareVersion){

        // Both versions must contain at least one '.' or ',', since element 1 of each split is
        // read; only that second field is compared.
        final char p = ',';
        final char q = '.';
        rev = rev.replace(q,p);
        finalFirmwareVersion = finalFirmwareVersion.replace(q,p);

        String[]versionLength1 = rev.split(",");
        String[]versionLength2 =finalFirmwareVersion.split(",");
        // Example: device "1.23" against file "1.5" gives minors "23" and "5", so the longer "23"
        // counts as updated; "1.05" against "1.10" has equal lengths and "05" sorts before "10",
        // so it counts as failed.
        String deviceMinor = versionLength1[1];
        String fileMinor = versionLength2[1];
        // Compared by length first and then as text, so a longer number ranks higher; equal or
        // higher counts as updated.
        int cmp = deviceMinor.length() != fileMinor.length() ? deviceMinor.length() - fileMinor.length() : deviceMinor.compareTo(fileMinor);
        return cmp >= 0;
    }


    private void initView() {
        startOta = false;
        busyCnt = 0;
        // The handler is bound to this thread's looper and later runs the delayed OTA list
        // request.
        handler = new Handler();
        imgBack = findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);
        cancelBtn = findViewById(R.id.button_cancel);
        cancelBtn.setOnClickListener(this);
        updateMesTxv = findViewById(R.id.light_update_txv);
        meshProgressTxv = findViewById(R.id.light_mesh_ota_txv);
        meshResultTxv = findViewById(R.id.light_ota_result);
        meshProgressBar = findViewById(R.id.light_update_progress);
        lightGridView = findViewById(R.id.node_gridview);
        layoutResult = findViewById(R.id.layout_resutl);

        dialogMessage = new BltcDialogMessage(BltcLightMeshOTAActivity.this);
        dialogConfirm = new BltcDialogConfirm(BltcLightMeshOTAActivity.this);
        busyDialog = new BltcBusyDialog(BltcLightMeshOTAActivity.this);

        // Backing lists start empty and are only filled by ebee_notifyOTAList.
        nodesAdapter = new BltcNodesIconListAdapter(BltcLightMeshOTAActivity.this, (byte) 1);
        nodeItems = new ArrayList<>();
        otaInfos = new ArrayList<>();
        showNodes = new ArrayList<>();

        // Starts with back, cancel and result all hidden, so the user cannot leave by the
        // on-screen back button during the update.
        setOTAFinish(false);
    }

    /**
     * Both branches hide the cancel button; it only appears again through a progress notification
     * or the OTA-mode case in onResume.
     */
    private void setOTAFinish(boolean isFinish) {
        if (isFinish) {
            runOnUiThread(() -> {
                imgBack.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.INVISIBLE);
                layoutResult.setVisibility(View.VISIBLE);
            });
        } else {
            runOnUiThread(() -> {
                imgBack.setVisibility(View.INVISIBLE);
                cancelBtn.setVisibility(View.INVISIBLE);
                layoutResult.setVisibility(View.INVISIBLE);
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                // The back image is only visible after the result list has arrived.
                goActivity(MainActivity.class);
                break;
            case R.id.button_cancel:
                showCancelOTA();
                break;
        }
    }

    private void startMeshOTA() {
        // Without a socket nothing is sent and startOta stays false, so the next onResume tries
        // again.
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {

            oldNodeItems = new HashMap<>();
            for (int i = 0; i < eBEE_gateway.socketConnect.NODES.size(); i++) {
                oldNodeItems.put(String.valueOf(eBEE_gateway.socketConnect.NODES.get(i).meshId), eBEE_gateway.socketConnect.NODES.get(i));
            }
            // startOta is set only after the command is handed to the socket.
            eBEE_gateway.socketConnect.sendOTAStart(otaCode);
            startOta = true;
        }
    }

    private void showCancelOTA() {
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setMessage(getString(R.string.light_update_alert_updating_cancel));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                runOnUiThread(() -> dialogConfirm.dismiss());
                // Only sends the cancel command; leaving the screen waits for the cancel state
                // (102) in ebee_notifyOTA.
                cancelOTA();
            }

            @Override
            public void onNegativeButtonClick(View v) {
                runOnUiThread(() -> dialogConfirm.dismiss());
            }
        });

        // Showing a dialog on a finishing activity is avoided.
        if (!isFinishing())
            runOnUiThread(() -> dialogConfirm.show());
    }

    private void cancelOTA() {
        if (eBEE_gateway != null && eBEE_gateway.socketConnect != null)
            eBEE_gateway.socketConnect.sendOTACancel();
    }

    private void showErrorOTA() {
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.light_update_aler_failed));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        // Both the button and cancelling the dialog lead back to MainActivity, so the error always
        // ends this screen.
        dialogMessage.setOnButtonClickListener(v -> {
            runOnUiThread(() -> dialogMessage.dismiss());
            goActivity(MainActivity.class);
        });
        dialogMessage.setOnCancelListener(dialog -> {
            runOnUiThread(() -> dialogMessage.dismiss());
            goActivity(MainActivity.class);
        });

        if (!isFinishing())
            runOnUiThread(() -> dialogMessage.show());
    }

    private void busyShow() {
        if (!isFinishing()) {
            if (busyCnt == 0) {
                busyCnt++;
                runOnUiThread(() -> busyDialog.show());
            }
        }
    }

    private void busyDismiss() {
        if (busyCnt > 0) {
            busyCnt--;
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The hardware back key goes to the home screen, unlike the on-screen back image, and
            // still passes the event to super.
            goActivity(BltcHomeActivity.class);
        }
        return super.onKeyDown(keyCode, event);
    }
}
