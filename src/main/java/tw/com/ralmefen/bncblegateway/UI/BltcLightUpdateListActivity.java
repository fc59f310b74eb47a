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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.databinding.ObservableArrayList;

import com.telink.bluetooth.LeBluetooth;
import com.telink.bluetooth.light.DeviceInfo;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Bluetooth.BltcBTLCommand;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.DynamicChangeCallback;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Firmware update over BLE of the lights with old firmware that BltcNewLightSelectActivity found
 * (its oldLights), one after another, with the BLE command of that screen, which stays open below
 * this one. The user ticks the lights and taps update; each row shows its progress. At the end
 * the result is shown and the app returns to MainActivity.
 */
public class BltcLightUpdateListActivity extends Bltc_eBEEActivity implements View.OnClickListener {

    private ObservableArrayList<NodeItem> lights = new ObservableArrayList<>();
    private ArrayList<NodeItem> otaLights = new ArrayList<>();
    private BltcUpdateLightAdapter adapter;
    private ListView listLight;
    private TextView updateBtn, subTitleTxv;
    private Handler handler;
    private BltcBTLCommand bltcBTLCommand;
    /**
     * True from the start of the transfer until it ends; every exit path waits for it.
     */
    private boolean otaStart;
    private boolean bluetoothRegister;

    private BltcDialogMessage dialogMessage;
    private BltcDialogConfirm openBluetoothConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_light_update_list);

        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        handler = new Handler();
        otaStart = false;
        bluetoothRegister = false;

        ImageView imgBack = findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);
        updateBtn = findViewById(R.id.button_update);
        updateBtn.setOnClickListener(this);
        subTitleTxv = findViewById(R.id.light_update_txv);

        // A light can be updated only if the scan saw it and its firmware is older than the
        // bundled file; those start ticked.
        for (NodeItem light : BltcNewLightSelectActivity.oldLights) {
            light.selected = light.scanExist && light.updateEnable;
            light.progress = 0;
            light.showProgress = false;
            light.otaFinish = false;
            lights.add(light);
        }

        listLight = findViewById(R.id.list_update_light);
        adapter = new BltcUpdateLightAdapter(this, lights);
        listLight.setAdapter(adapter);
        lights.addOnListChangedCallback(new DynamicChangeCallback<>(adapter, listLight));

        dialogMessage = new BltcDialogMessage(this);
        openBluetoothConfirm = new BltcDialogConfirm(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.post(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    @Override
    protected void onDestroy() {
        if (bluetoothRegister) {
            try {
                unregisterReceiver(mReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_ON) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "bluetooth on");
                    runOnUiThread(() -> openBluetoothConfirm.dismiss());
                    if (!otaStart) {
                        startLightsOTA();
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                activityFinish();
                break;
            case R.id.button_update:
                if (!otaStart) {
                    isBluetoothEnable();
                }
                break;
        }
    }

    /**
     * The receiver is registered first, so turning Bluetooth on from the prompt starts the update
     * through STATE_ON.
     */
    private void isBluetoothEnable() {
        if (!bluetoothRegister) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.setPriority(999);
            registerReceiver(mReceiver, filter);
            bluetoothRegister = true;
        }

        if (!LeBluetooth.getInstance().isEnabled()) {
            showBluetoothOpen();
        } else {
            startLightsOTA();
        }
    }

    /**
     * The ticked lights are queued in the BLE command, which connects to the first and moves to
     * the next once a light reports its new version; "OTA FINISH" comes after the last one.
     */
    private void startLightsOTA() {
        otaLights = new ArrayList<>();
        for (int i = 0; i < lights.size(); i++) {
            NodeItem light = lights.get(i);
            if (light.selected && light.scanExist && light.updateEnable) {
                // The queue and its map are keyed by MAC; a scanned light has only mac.
                light.MAC = light.mac;
                light.otaFinish = false;
                light.progress = 0;
                light.showProgress = true;
                otaLights.add(light);
                lights.set(i, light);
            }
        }
        bltcBTLCommand = BltcNewLightSelectActivity.bltcBTLCommand;
        if (otaLights.size() == 0 || bltcBTLCommand == null) {
            return;
        }

        bltcBTLCommand.setBTLCommandCallback(new BltcBTLCommand.BTLCommandCallback() {
            @Override
            public void NewLightsCallback(ArrayList<NodeItem> nodeArrayList) {
                refreshLights();
            }

            @Override
            public void getInfo(String command, String value, String MAC) {
                switch (command) {
                    case "STATUS_OTA_PROGRESS":
                        setProgress(MAC, Integer.parseInt(value));
                        break;
                    case "STATUS_OTA_COMPLETED":
                        setProgress(MAC, 100);
                        break;
                    // Losing the link of a light whose transfer has not completed ends the
                    // update as failed. After a completed light the link is dropped on purpose.
                    case "STATUS_LOGOUT": {
                        NodeItem light = getOtaLight(MAC);
                        if (otaStart && light != null && !light.otaFinish && light.progress > 0) {
                            showFailed(getString(R.string.light_update_aler_failed));
                        }
                    }
                    break;
                    // A light that is not found is taken as too far away.
                    case "LE_SCAN_TIMEOUT":
                        if (otaStart) {
                            showFailed(getString(R.string.light_update_message_too_far));
                        }
                        break;
                    case "OTA FINISH":
                        showFinish();
                        break;
                }
            }

            @Override
            public void otaFinish(NodeItem newlights, DeviceInfo deviceInfo) {

            }
        });

        otaStart = true;
        runOnUiThread(() -> {
            updateBtn.setEnabled(false);
            subTitleTxv.setText(getString(R.string.light_edit_ota_progress));
        });
        handler.post(() -> getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        bltcBTLCommand.setOtaLights(otaLights);
    }

    private NodeItem getOtaLight(String MAC) {
        for (NodeItem light : otaLights) {
            if (light.MAC != null && light.MAC.equals(MAC)) {
                return light;
            }
        }
        return null;
    }

    private void setProgress(String MAC, int progress) {
        NodeItem light = getOtaLight(MAC);
        if (light != null) {
            light.progress = progress;
            light.showProgress = true;
            runOnUiThread(() -> {
                int index = lights.indexOf(light);
                if (index != -1) {
                    lights.set(index, light);
                }
            });
        }
    }

    private void refreshLights() {
        runOnUiThread(() -> adapter.notifyDataSetChanged());
    }

    /**
     * A light counts as updated when it finished the transfer and the version it reports is no
     * longer older than the bundled file of its OTA code.
     */
    private void showFinish() {
        otaStart = false;
        handler.post(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        int succeed = 0;
        int failed = 0;
        for (NodeItem light : otaLights) {
            if (light.otaFinish && !bltcBTLCommand.updateEnable(light.version, getFileVersion(light))) {
                succeed++;
            } else {
                failed++;
            }
        }
        refreshLights();
        String result = String.format(getString(R.string.light_mesh_ota_result), succeed, failed);
        runOnUiThread(() -> subTitleTxv.setText(result));
        showResultMessage(getString(R.string.light_update_ota_finish), result);
    }

    private String getFileVersion(NodeItem light) {
        byte otaCode = light.meshOTA == null ? BltcBTLCommand.OTA_CODE_LIGHT : light.meshOTA;
        if (otaCode == BltcBTLCommand.OTA_CODE_EXT) {
            return bltcBTLCommand.getFileVersion_03();
        } else if (otaCode == BltcBTLCommand.OTA_CODE_REMOTE) {
            return bltcBTLCommand.getFileVersion_20();
        } else if (otaCode == BltcBTLCommand.OTA_CODE_LIGHT_58) {
            return bltcBTLCommand.getFileVersion_06();
        }
        return bltcBTLCommand.getFileVersion_04();
    }

    private void showFailed(String message) {
        otaStart = false;
        handler.post(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        showResultMessage(getString(R.string.ebee_warning_title), message);
    }

    private void showResultMessage(String title, String message) {
        dialogMessage.setTitle(title);
        dialogMessage.setMessage(message);
        dialogMessage.setButtonName(getString(R.string.button_confirm));
        dialogMessage.setOnButtonClickListener(view -> {
            runOnUiThread(() -> dialogMessage.dismiss());
            activityFinish();
        });
        if (!isFinishing()) {
            runOnUiThread(() -> dialogMessage.show());
        }
    }

    private void showBluetoothOpen() {
        openBluetoothConfirm.setTitle(getString(R.string.bt_enable_bluetooth_title));
        openBluetoothConfirm.setMessage(getString(R.string.bt_enable_bluetooth_message));
        openBluetoothConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        openBluetoothConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                LeBluetooth.getInstance().enable(getApplicationContext());
            }

            @Override
            public void onNegativeButtonClick(View view) {
                runOnUiThread(() -> openBluetoothConfirm.dismiss());
            }
        });
        if (!isFinishing()) {
            runOnUiThread(() -> openBluetoothConfirm.show());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Ignored while a transfer runs. Otherwise the app returns to MainActivity, which also closes
     * the add-light screen below and releases its BLE command.
     */
    private void activityFinish() {
        if (!otaStart) {
            goActivity(MainActivity.class);
        }
    }
}
