/*
 * Runs an over-the-air firmware update of one mesh light over Bluetooth LE and shows its progress.
 * The mesh id and MAC address come from the launch intent, and the node is looked up from the
 * gateway socket connection on each resume. A Bluetooth state receiver is then registered, and
 * once the adapter is on, startLightOTA installs a callback on the command object held statically
 * by BltcLightAboutActivity and hands it the node. Events from that callback move the progress bar
 * and set flags. They end in a finish screen or a failure dialog, chosen by comparing the light's
 * reported firmware version with the file version for its OTA code. The static otaing flag stops
 * onResume from restarting a running update, and otaStart blocks leaving the screen until a result
 * is shown.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telink.bluetooth.LeBluetooth;
import com.telink.bluetooth.light.DeviceInfo;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Bluetooth.BltcBTLCommand;
import tw.com.ralmefen.bncblegateway.Bluetooth.OtaDevice;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcLightOTAActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    /**
     * Static, so it is shared by every instance of this activity. It is set true in startLightOTA
     * and cleared on finish, logout or onDestroy; onResume starts the Bluetooth check only while
     * it is false.
     */
    private static boolean otaing;
    /**
     * Count of busy dialog showings; busyShow lets it reach at most 1, and busyDismiss only lowers
     * it from there.
     */
    private int busyCnt;
    private TextView subTitleTxv, progressTxv;
    private ProgressBar progressBar;
    private ImageView imgBack;
    private Handler handler;
    private NodeItem nodeItem;
    private int meshId;
    private String macaddress;
    /**
     * otaStart is true from startLightOTA until a result screen clears it, and activityFinish does
     * nothing while it holds. otaSucceed follows progress events and completion, otaCompleted
     * enables auto reconnect on trigger, and bluetoothRegister lets onDestroy unregister only a
     * receiver that was registered.
     */
    private boolean otaStart, otaSucceed, otaCompleted, bluetoothRegister, renewInfo;

    private BltcDialogMessage dialogMessage, dialogOTAFailed, dialogTooFar;

    private BltcBusyDialog busyDialog;

    private BltcDialogConfirm openBluetoothConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_light_ota);
        // initView reads meshId and the MAC from the intent, so it must run before onResume uses
        // meshId.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
            // Refreshed on every resume so the node state reflects the gateway's latest sync.
            nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "nodeItem: " + nodeItem.toString());
            // Skips the Bluetooth check and restart while an update is in progress, for example
            // when returning to this screen mid-transfer.
            if(!otaing){
                isBluetoothEnable();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Posted through the handler, so the keep-screen-on flag is cleared after the lifecycle
        // callback returns.
        handler.post(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    @Override
    protected void onDestroy() {
        // Reset because the flag is static; otherwise a later instance would never start its
        // update in onResume.
        otaing = false;
        if(bluetoothRegister && mReceiver != null){
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so the failure is caught and only printed.
            try{
                unregisterReceiver(mReceiver);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void ebee_notifyTriggerListen(String did, int triggerMeshId) {
        super.ebee_notifyTriggerListen(did, triggerMeshId);
        // Reacts only to triggers from this gateway's DID for this light's mesh id.
        if(eBEE_gateway.mDID.equals(did)){
            if(triggerMeshId == meshId){
                nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
                ShowMessenge.DbgLog(getClass().getSimpleName(), "node: " + nodeItem.nodeName + " online: " + nodeItem.isOnline + ", otaCompleted: " + otaCompleted);
                if(nodeItem.isOnline){
                    // A MAC without colons is converted with OtaDevice.transferMAC before
                    // reconnecting, and the colon form is passed as is. Either way, reconnecting
                    // happens only after STATUS_OTA_COMPLETED has set otaCompleted and the node
                    // reports online.
                    if(!macaddress.contains(":")){
                        if(otaCompleted){
                            BltcLightAboutActivity.bltcBTLCommand.autoConnect(OtaDevice.transferMAC(macaddress));
                        }
                    } else {
                        if(otaCompleted){
                            BltcLightAboutActivity.bltcBTLCommand.autoConnect(macaddress);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void ebee_notifyChange(String did, boolean firstSync) {
        super.ebee_notifyChange(did, firstSync);
        if(did.equals(eBEE_gateway.mDID)){

        }
    }

    private void initView(){
        busyCnt = 0;
        otaCompleted = false;
        otaStart = false;
        otaing = false;
        renewInfo = false;
        handler = new Handler();
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        meshId = getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        macaddress = getIntent().getStringExtra("Mac address");

        progressBar = findViewById(R.id.light_update_progress);
        subTitleTxv = findViewById(R.id.light_update_txv);
        progressTxv = findViewById(R.id.light_ota_txv);
        imgBack = findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);
        runOnUiThread(() -> imgBack.setVisibility(View.INVISIBLE));
        dialogMessage = new BltcDialogMessage(this);
        dialogOTAFailed = new BltcDialogMessage(this);
        dialogTooFar = new BltcDialogMessage(this);
        busyDialog = new BltcBusyDialog(this);
        openBluetoothConfirm = new BltcDialogConfirm(this);
    }

    /**
     * Only STATE_ON acts; the other states are just logged. When nodeItem is still null, the node
     * is looked up first, and the update starts only if the gateway connection exists.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()){
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra yields the default 0, which matches none of the adapter
                    // state constants, so such an intent is ignored.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)){
                        case BluetoothAdapter.STATE_OFF:
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "藍芽關閉");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "正在打開藍芽");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "藍芽開啟");
                            if(nodeItem != null){
                                startLightOTA();
                            } else {
                                if(eBEE_gateway != null && eBEE_gateway.socketConnect != null){
                                    nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
                                    startLightOTA();
                                }
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "正在關閉藍芽");
                            break;
                    }
                    break;
            }
        }
    };


    // check 藍芽是否是開啟狀態
    private void isBluetoothEnable(){

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.setPriority(999);
        // Registered before the enabled check, so turning Bluetooth on from the confirm dialog
        // delivers STATE_ON here and starts the update.
        registerReceiver(mReceiver, filter);
        bluetoothRegister = true;

        // If the adapter is already on, the update starts at once without the dialog.
        if(!LeBluetooth.getInstance().isEnabled()){
            showBluetoothOpen();
        } else {
            startLightOTA();
        }
    }

    private void startLightOTA(){
        // setOtaLights takes a list, so the single node is wrapped in a one-element list.
        ArrayList<NodeItem> nodeItems = new ArrayList<>();
        // Cleared before the transfer so a finish flag left from an earlier run is not reused.
        nodeItem.otaFinish = false;
        nodeItems.add(nodeItem);
        // Replaces any callback previously set on the shared command object, so events from this
        // transfer reach this activity.
        BltcLightAboutActivity.bltcBTLCommand.setBTLCommandCallback(new BltcBTLCommand.BTLCommandCallback() {
            @Override
            public void otaFinish(NodeItem device, DeviceInfo deviceInfo) {
                // Acts only when progress reached 100 or completion was reported. firmwareVersion
                // bytes become a string in the default charset, and meshOtaCode picks which file
                // version to compare: 0x03, 0x06 and 0x20 have their own files, and every other
                // code uses the 04 file. A true result from updateEnable means the light still
                // reports an older build, so failure is shown.
                if(otaSucceed){
                    otaing = false;
                    String byDebugversion = new String(deviceInfo.firmwareVersion);
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "version: " + byDebugversion + ", otacode: " + deviceInfo.meshOtaCode + ", chipType: " + deviceInfo.chipsCode);
                    if(deviceInfo.meshOtaCode == (byte) 0x03){
                        if(updateEnable(byDebugversion, BltcLightAboutActivity.bltcBTLCommand.getFileVersion_03())){
                            showOTAFailed();
                        } else {
                            showFinish();
                        }

                    } else if(deviceInfo.meshOtaCode == (byte) 0x06){
                        if(updateEnable(byDebugversion, BltcLightAboutActivity.bltcBTLCommand.getFileVersion_06())){
                            showOTAFailed();
                        } else {
                            showFinish();
                        }

                    } else if(deviceInfo.meshOtaCode == (byte) 0x20){
                        if(updateEnable(byDebugversion, BltcLightAboutActivity.bltcBTLCommand.getFileVersion_20())){
                            showOTAFailed();
                        } else {
                            showFinish();
                        }

                    } else {
                        if(updateEnable(byDebugversion, BltcLightAboutActivity.bltcBTLCommand.getFileVersion_04())){
                            showOTAFailed();
                        } else {
                            showFinish();
                        }

                    }
                }
            }

            @Override
            public void getInfo(String command, String version, String otacode) {
                // Events arrive as command names; version and otacode carry different data
                // depending on the command.
                switch (command){
                    case "LE_SCAN_COMPLETED":
                        busyDismiss();
                        break;
                    // No light was found before the scan timed out, so the busy dialog closes and
                    // the too-far dialog ends the session.
                    case "LE_SCAN_TIMEOUT":
                        busyDismiss();
                        showTooFar();
                        break;
                    // otacode is split on '_' and its first token picks the file version. For
                    // example, "0x06_x" gives "0x06" and compares against getFileVersion_06(),
                    // while any unlisted prefix falls back to the 04 file. Without an earlier 100%
                    // or completion event, failure is shown directly.
                    case "OTA FINISH":
                        otaing = false;
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "version: " + version + ", otacode: " + otacode);
                        if(otaSucceed){
                            String byDebugversion = otacode;
                            String[] newStr = byDebugversion.split("_");
                            if(newStr[0].equals("0x03")){
                                if(updateEnable(version, BltcLightAboutActivity.bltcBTLCommand.getFileVersion_03())){
                                    showOTAFailed();
                                } else {
                                    showFinish();
                                }

                            } else if(newStr[0].equals("0x06")){
                                if(updateEnable(version, BltcLightAboutActivity.bltcBTLCommand.getFileVersion_06())){
                                    showOTAFailed();
                                } else {
                                    showFinish();
                                }

                            } else if(newStr[0].equals("0x20")){
                                if(updateEnable(version, BltcLightAboutActivity.bltcBTLCommand.getFileVersion_20())){
                                    showOTAFailed();
                                } else {
                                    showFinish();
                                }

                            } else {
                                if(updateEnable(version, BltcLightAboutActivity.bltcBTLCommand.getFileVersion_04())){
                                    showOTAFailed();
                                } else {
                                    showFinish();
                                }

                            }
                        } else {
                            showOTAFailed();
                        }
                        break;
                    case "STATUS_OTA_COMPLETED":
                        // Marks success regardless of the last progress value and enables
                        // reconnecting when the node comes back online.
                        otaCompleted = true;
                        otaSucceed = true;
                        break;
                    case "STATUS_LOGOUT":
                        otaing = false;
                        // A logout before success counts as a failed update; after success it only
                        // clears otaing.
                        if(!otaSucceed){
                            showOTAFailed();
                        }
                        break;
                    case "STATUS_OTA_PROGRESS":
                        runOnUiThread(() -> {
                            // version carries the percent here; a non-numeric value makes parseInt
                            // throw NumberFormatException.
                            progressBar.setProgress(Integer.parseInt(version));
                            progressTxv.setText(getString(R.string.light_edit_ota_progress) + " " + version + "%");
                        });
                        // Success follows the latest value: "100" sets it true, while a later "99"
                        // would set it false again.
                        if(Integer.parseInt(version) == 100){
                            otaSucceed = true;
                        } else {
                            otaSucceed = false;
                        }
                        break;
                }

            }

            @Override
            public void NewLightsCallback(ArrayList<NodeItem> nodeItems) {

            }

        });
        // Set after the callback is installed and before setOtaLights starts the transfer, so
        // events from the transfer see otaing and otaStart already true.
        otaStart = true;
        otaing = true;
        // The screen is kept on for the whole transfer; every result path clears this flag again.
        handler.post(() -> getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        BltcLightAboutActivity.bltcBTLCommand.setOtaLights(nodeItems);

    }

    /**
     * Returns true when the second dot-separated field of newest sorts after that of original,
     * i.e. the light still reports an older build than the file, so callers show failure. Example:
     * original "1.4", newest "1.5" gives "5" vs "4", so true. A longer field sorts after a shorter
     * one, so "10" sorts after "9". Both strings need at least one '.' or ',' or indexing [1] throws.
     */
    private boolean updateEnable(String original, String newest){
        String newStr = newest.replace('.', ',');
        String previous = original.replace('.', ',');
        String[] newStrings = newStr.split(",");
        String[] previousStrings = previous.split(",");
        // Only index 1 is compared, so other fields are ignored: original "1.4" against newest
        // "2.4" gives "4" vs "4" and returns false.
        String newField = newStrings[1];
        String previousField = previousStrings[1];
        if(newField.length() != previousField.length() ? newField.length() > previousField.length() : newField.compareTo(previousField) > 0){
            return true;
        } else {
            return false;
        }
    }

    private void showBluetoothOpen(){
        openBluetoothConfirm.setTitle(getString(R.string.bt_enable_bluetooth_title));
        openBluetoothConfirm.setMessage(getString(R.string.bt_enable_bluetooth_message));
        openBluetoothConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        openBluetoothConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                // Enabling the adapter leaves the rest to the receiver, which starts the update
                // when STATE_ON arrives.
                LeBluetooth.getInstance().enable(getApplicationContext());
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> openBluetoothConfirm.dismiss());
                // otaStart is still false before the update starts, so activityFinish closes the
                // screen here.
                activityFinish();
            }
        });
        openBluetoothConfirm.setOnCancelListener(dialog -> {
            runOnUiThread(() -> openBluetoothConfirm.dismiss());
            activityFinish();
        });
        if(!isFinishing()){
            runOnUiThread(() -> openBluetoothConfirm.show());
        }
    }

    private void showTooFar(){
        // Cleared first so the dialog's button and cancel handlers can actually close the screen
        // through activityFinish.
        otaStart = false;
        handler.post(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        dialogTooFar.setTitle(getString(R.string.ebee_warning_title));
        dialogTooFar.setMessage(getString(R.string.light_update_message_too_far));
        dialogTooFar.setButtonName(getString(R.string.button_confirm));
        dialogTooFar.setOnButtonClickListener(view -> {
            runOnUiThread(() -> dialogTooFar.dismiss());
            activityFinish();
        });
        dialogTooFar.setOnCancelListener(dialog -> {
            runOnUiThread(() -> dialogTooFar.dismiss());
            activityFinish();
        });
        if(!isFinishing()){
            runOnUiThread(() -> dialogTooFar.show());
        }
    }

    private void showOTAFailed(){
        // Cleared before the dialog shows so its confirm or cancel can finish the activity.
        otaStart = false;
        handler.post(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        dialogOTAFailed.setTitle(getString(R.string.ebee_warning_title));
        dialogOTAFailed.setMessage(getString(R.string.light_update_aler_failed));
        dialogOTAFailed.setButtonName(getString(R.string.button_confirm));
        dialogOTAFailed.setOnButtonClickListener(view -> {
            runOnUiThread(() -> dialogOTAFailed.dismiss());
            activityFinish();
        });
        dialogOTAFailed.setOnCancelListener(dialog -> {
            runOnUiThread(() -> dialogOTAFailed.dismiss());
            activityFinish();
        });
        if(!isFinishing()){
            runOnUiThread(() -> dialogOTAFailed.show());
        }
    }

    private void showFinish(){
        otaStart = false;
        handler.post(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        // The gateway is asked to refresh its stored info for this mesh id after a successful
        // update.
        renewInfo = true;
        eBEE_gateway.socketConnect.sendOTARenewInfo(meshId);
        // The label uses nodeItem.meshOTA, the code stored in the gateway node. Success, by
        // contrast, was judged from the code the light reported in the callback.
        if(nodeItem.meshOTA.byteValue() == (byte) 0x03){
            runOnUiThread(() -> subTitleTxv.setText(getString(R.string.light_mesh_ota_03_code) + " " + BltcLightAboutActivity.bltcBTLCommand.getFileVersion_03() + " " + getString(R.string.light_update_ota_finish)));
        } else if(nodeItem.meshOTA.byteValue() == (byte) 0x20){
            runOnUiThread(() -> subTitleTxv.setText(getString(R.string.light_mesh_ota_20_code) + " " + BltcLightAboutActivity.bltcBTLCommand.getFileVersion_20() + " " + getString(R.string.light_update_ota_finish)));
        } else if(nodeItem.meshOTA.byteValue() == (byte) 0x06){
            runOnUiThread(() -> subTitleTxv.setText(getString(R.string.light_mesh_ota_06_code) + " " + BltcLightAboutActivity.bltcBTLCommand.getFileVersion_06() + " " + getString(R.string.light_update_ota_finish)));
        } else {
            runOnUiThread(() -> subTitleTxv.setText(getString(R.string.light_mesh_ota_04_code) + " " + BltcLightAboutActivity.bltcBTLCommand.getFileVersion_04() + " " + getString(R.string.light_update_ota_finish)));
        }
        // The back image is hidden in initView and shown only here, after a successful update.
        runOnUiThread(() -> imgBack.setVisibility(View.VISIBLE));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.image_back:
                activityFinish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            activityFinish();
            // The back key never reaches super.onKeyDown, so leaving depends on activityFinish,
            // which does nothing while otaStart is true.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void activityFinish(){
        // Finishes only when no update is running, returning the MAC address to the caller with
        // RESULT_OK.
        if(!otaStart){
            ShowMessenge.DbgLog(getClass().getSimpleName(), "node: " + nodeItem.toString());
            Intent intent = new Intent();
            intent.putExtra("Mac address", macaddress);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    private void busyShow(){
        // The counter caps at one, so repeated calls show the busy dialog only once.
        if(!isFinishing() && busyCnt == 0){
            busyCnt++;
            runOnUiThread(() -> busyDialog.show());
        }
    }

    private void busyDismiss(){
        // Dismisses only a dialog that busyShow counted, so extra scan events do not drive the
        // counter below zero.
        if(busyCnt > 0){
            busyCnt--;
            runOnUiThread(() -> busyDialog.dismiss());
        }
    }
}
