/*
 * Shows a mesh light's details (firmware version, kind, SType, chip type, OTA code, MAC) as six
 * list rows and, once a Bluetooth scan finds the light, lets the user open the OTA update screen.
 * onCreate reads the position, mesh id, BLE uid and MAC from the intent. onResume checks Bluetooth
 * permission, then blueInit builds a static BltcBTLCommand from a mesh name and password cut from
 * the uid, and resume loads the NodeItem from the gateway socket and fills the rows. For mesh id
 * 255 the rows come straight from the NodeItem; for other ids blank rows wait for a scan, whose
 * NewLightsCallback fills them and whose getInfo events choose between the "too far" and "no
 * update needed" dialogs. The flags scan, deviceExist, noDevice, busyCnt and the MAC field are
 * shared between those callbacks and the lifecycle methods.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.telink.bluetooth.LeBluetooth;
import com.telink.bluetooth.light.DeviceInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEActivity;
import tw.com.ralmefen.bncblegateway.Bluetooth.BltcBTLCommand;
import tw.com.ralmefen.bncblegateway.Bluetooth.OtaDevice;
import tw.com.ralmefen.bncblegateway.MainActivity;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.BltcUtil;
import tw.com.ralmefen.bncblegateway.model.BltcMenuList;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.RequestPermissions;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcLightAboutActivity extends Bltc_eBEEActivity implements View.OnClickListener {
    /**
     * Mesh id that switches the screen into a read-only mode with the update button hidden and
     * rows filled from the NodeItem; it is also the request code used when starting the OTA
     * screen.
     */
    public static final int LIGHTOTA = 255;
    /**
     * Static, so every instance of this screen shares one command object; finishActivity sets it
     * to null, which is why startConnect, the receiver and ebee_notifyNodeChange test it before
     * use.
     */
    public static BltcBTLCommand bltcBTLCommand;
    private BltcBusyDialog busyDialog;
    /**
     * busyShow only raises this from 0 to 1, so it works as a flag: at most one busy dialog is
     * shown and busyDismiss closes it once.
     */
    private int busyCnt;
    private BltcMenuAdapter adapter;
    private ListView lightDetail;
    private RelativeLayout updateBtn;
    private ImageView imgBack;
    private BltcDialogMessage dialogMessage, dialogTooFar, noBluetoothMessag;
    private BltcDialogConfirm openBluetoothConfirm, dialogConfirm;
    /**
     * Created in onCreate on the main thread, so every Runnable posted to it (startConnect, the
     * finishActivity teardown) runs on the main thread after the current call returns.
     */
    private Handler mHandler;
    private ArrayList<BltcMenuList> lightDetails;
    /**
     * Bleuid needs at least 16 characters: characters 0 to 8 become the mesh name and 8 to 16 the
     * password, each read as hex. MAC is the address the scan must match; Version through
     * MacAddress hold the row titles from string resources.
     */
    private String Bleuid, MAC, Version, Kind, SType, ChipType, OTACode, MacAddress;
    private int meshId;
    /**
     * Result of BltcFWUpdateCheck.getNewVer; getInfo only runs the "no update needed" check for
     * OTA code 0x20 while this is true.
     */
    private boolean newRemoteAdd;
    /**
     * Starts true and is cleared by the first LE_SCAN event; if it is still true at
     * LE_SCAN_COMPLETED the too-far dialog is shown.
     */
    private boolean noDevice;
    private NodeItem nodeItem;
    /**
     * Row indexes into lightDetails. They match the order in which resume adds the six rows, and
     * NewLightsCallback writes rows by these indexes, so both must change together.
     */
    private final int version = 0;
    private final int kind = 1;
    private final int stype = 2;
    private final int chiptype = 3;
    private final int otacode = 4;
    private final int mac = 5;
    /**
     * Set when a scan reports a node whose mac equals MAC; only onCreate sets it back to false,
     * and onClick starts OTA only while it is true.
     */
    private boolean deviceExist;
    /**
     * Set by the LE_SCAN event and cleared by onActivityResult; NewLightsCallback ignores node
     * lists while it is false.
     */
    private boolean scan;
    private boolean activityResult;
    /**
     * Tracks whether mReceiver is registered, so onStop only unregisters a registered receiver and
     * blueInit only re-registers an unregistered one.
     */
    private boolean bluetoothRegister;
    private boolean blueInitFinish = false;
    /**
     * Listens for adapter state changes. Only STATE_ON acts: it posts startConnect so a scan
     * starts once Bluetooth comes up, for example after the user accepts the enable-Bluetooth
     * dialog.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra defaults to 0, which matches none of the four states, so
                    // nothing happens.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        case BluetoothAdapter.STATE_OFF:
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "藍芽關閉");
                            break;

                        case BluetoothAdapter.STATE_TURNING_OFF:
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "正在關閉藍芽");
                            break;

                        case BluetoothAdapter.STATE_ON:
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "藍芽開啟");
                            if (bltcBTLCommand != null) {
                                mHandler.post(() -> startConnect());
                            }
                            break;

                        case BluetoothAdapter.STATE_TURNING_ON:
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "正在打開藍芽");
                            break;
                    }
                    break;
            }
        }
    };


    //==========================================================================================================//
    //1.Override Method//
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_light_about);
        // Inherited field; it is passed on to BltcFWUpdateCheck and to the OTA screen.
        eBEE_position = getIntent().getIntExtra("POSITION", 0);
        // A missing mesh id defaults to 0; BLEUID and the MAC extra may be null, and a null BLEUID
        // makes blueInit throw in getMeshName.
        this.meshId = this.getIntent().getIntExtra(MainActivity.MESH_ID, 0);
        this.Bleuid = this.getIntent().getStringExtra("BLEUID");
        this.MAC = this.getIntent().getStringExtra("Mac address");
        this.busyCnt = 0;
        deviceExist = false;
        scan = false;
        activityResult = false;
        // Stays true until the scan reports LE_SCAN.
        noDevice = true;
        bluetoothRegister = false;
        mHandler = new Handler();
        this.lightDetails = new ArrayList<BltcMenuList>();

        if (MAC != null) {
            // Converts the passed MAC into the form compared against scan results in
            // NewLightsCallback.
            this.MAC = OtaDevice.transferMAC(MAC);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "onCreate MAC: " + MAC);
        }

        this.initView();
        this.initDialog();
    }//onCreate...

    @Override
    protected void onResume() {
        super.onResume();

        ShowMessenge.DbgLog(getClass().getSimpleName(), "onResume");
        // The callback's first argument picks the branch. When it is true, the permissions are
        // requested with code 3000 or the settings dialog is shown, and the receiver and command
        // are torn down so no scan runs. When it is false, Bluetooth is set up and, if the gateway
        // socket exists, the firmware check and resume run.
        RequestPermissions.checkBluetoothPermission(this, (granted, permission, permissions) -> {
            if (granted) {
                // This literal marker selects a runtime permission request; any other string is
                // put into the settings dialog's message.
                if (permission.equals("requestPermissions")) {
                    requestPermissions(permissions, 3000);
                } else {
                    showPermission(permission);
                }
                if (mReceiver != null) {
                    // unregisterReceiver throws IllegalArgumentException when the receiver is not
                    // registered, so the exception is caught and logged.
                    try {
                        unregisterReceiver(mReceiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (bltcBTLCommand != null) {
                    // The listener is removed before doDestroy so no callback reaches this screen
                    // during teardown.
                    bltcBTLCommand.removeEventListener();
                    bltcBTLCommand.doDestroy();
                }
                bluetoothRegister = false;
            } else {
                blueInit();
                if (eBEE_gateway != null && eBEE_gateway.socketConnect != null) {
                    // The flag is kept for the OTA code 0x20 branch of getInfo. resume reads the
                    // node from socketConnect, which is why both calls wait for the socket check.
                    newRemoteAdd = new BltcFWUpdateCheck(this, this, eBEE_position, eBEE_gateway, 2, null, null).getNewVer();
                    resume();
                }
            }
        });
    }//onResume...

    @Override
    protected void onStop() {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "onStop");
        super.onStop();
        // Only the receiver is released here; the command object stays alive until onDestroy or
        // finishActivity.
        if (bluetoothRegister) {
            try {
                unregisterReceiver(mReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            bluetoothRegister = false;
        }
    }//onStop...

    @Override
    protected void onDestroy() {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "onDestroy");
        if (bltcBTLCommand != null) {
            // Releases the shared command; the static field still holds the reference after this.
            bltcBTLCommand.doDestroy();
        }

        super.onDestroy();
    }//onDestroy...

    //==========================================================================================================//
    //2.Init//
    private void initView() {
        this.lightDetail = findViewById(R.id.list_light_detail);
        this.updateBtn = findViewById(R.id.button_update);
        updateBtn.setOnClickListener(this);
        if (meshId == LIGHTOTA) {
            // Called from onCreate on the main thread, so the Runnable runs at once; with the
            // button hidden, OTA cannot be started in this mode.
            runOnUiThread(() -> updateBtn.setVisibility(View.INVISIBLE));
        }
        this.imgBack = findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);
        this.dialogMessage = new BltcDialogMessage(this);
        this.dialogTooFar = new BltcDialogMessage(this);
        this.noBluetoothMessag = new BltcDialogMessage(this);
        this.busyDialog = new BltcBusyDialog(this);
        this.openBluetoothConfirm = new BltcDialogConfirm(this);

        // Titles are read once here and copied into the row objects that resume builds.
        this.Version = getString(R.string.light_edit_fw_version);
        this.Kind = getString(R.string.light_edit_type);
        this.SType = getString(R.string.light_edit_s_type);
        this.ChipType = getString(R.string.light_edit_chip_type);
        this.OTACode = getString(R.string.light_edit_ota_code);
        this.MacAddress = getString(R.string.light_edit_mac_address);
    }//initView...

    private void resume() {
        // Needs eBEE_gateway.socketConnect to be non-null; onResume checks it before calling. A
        // null node leaves the list without an adapter.
        this.nodeItem = eBEE_gateway.socketConnect.getNodeItem(meshId);
        ShowMessenge.DbgLog(getClass().getSimpleName(), "nodeItem: " + nodeItem);
        if (nodeItem != null) {
            if (!nodeItem.isOnline) {
                // An offline node gets a dialog whose button and cancel both finish the activity.
                showFWNotRead();
            } else {
                if (meshId == LIGHTOTA) {
                    // Rows are built once and kept in lightDetails, so later onResume calls do not
                    // add them again.
                    if (lightDetails.size() == 0) {
                        BltcMenuList a1 = new BltcMenuList();
                        a1.mTitle = Version;          //title
                        a1.mContent = nodeItem.firmwareRevision;  //content
                        a1.Type = 2;                  //type
                        lightDetails.add(a1);

                        BltcMenuList a2 = new BltcMenuList();
                        a2.mTitle = Kind;
                        // Maps the numeric type id to display text; the SType row is mapped the
                        // same way.
                        a2.mContent = NodeItem.getType(nodeItem.typeId);
                        a2.Type = 2;
                        lightDetails.add(a2);

                        BltcMenuList a3 = new BltcMenuList();
                        a3.mTitle = SType;
                        a3.mContent = NodeItem.getSType(nodeItem.SType);
                        a3.Type = 2;
                        lightDetails.add(a3);

                        BltcMenuList a4 = new BltcMenuList();
                        a4.mTitle = ChipType;
                        a4.mContent = nodeItem.ChipsType;
                        a4.Type = 2;
                        lightDetails.add(a4);

                        BltcMenuList a5 = new BltcMenuList();
                        a5.mTitle = OTACode;
                        a5.mContent = nodeItem.OTACode;
                        a5.Type = 2;
                        lightDetails.add(a5);

                        BltcMenuList a6 = new BltcMenuList();
                        a6.mTitle = MacAddress;
                        // A non-empty conversion replaces the node's MAC, which the row shows and
                        // startOTA later forwards.
                        String newMac = OtaDevice.transferMAC(nodeItem.MAC);
                        if (!newMac.equals("")) {
                            nodeItem.MAC = newMac;
                        }
                        a6.mContent = nodeItem.MAC;
                        a6.Type = 2;
                        lightDetails.add(a6);
                    }
                } else {
                    // Other mesh ids start with six blank rows in the same order;
                    // NewLightsCallback fills them from scan data.
                    if (lightDetails.size() == 0) {
                        BltcMenuList a1 = new BltcMenuList();
                        a1.mTitle = Version;
                        a1.mContent = "";
                        a1.Type = 2;
                        lightDetails.add(a1);

                        BltcMenuList a2 = new BltcMenuList();
                        a2.mTitle = Kind;
                        a2.mContent = "";
                        a2.Type = 2;
                        lightDetails.add(a2);

                        BltcMenuList a3 = new BltcMenuList();
                        a3.mTitle = SType;
                        a3.mContent = "";
                        a3.Type = 2;
                        lightDetails.add(a3);

                        BltcMenuList a4 = new BltcMenuList();
                        a4.mTitle = ChipType;
                        a4.mContent = "";
                        a4.Type = 2;
                        lightDetails.add(a4);

                        BltcMenuList a5 = new BltcMenuList();
                        a5.mTitle = OTACode;
                        a5.mContent = "";
                        a5.Type = 2;
                        lightDetails.add(a5);

                        BltcMenuList a6 = new BltcMenuList();
                        a6.mTitle = MacAddress;
                        a6.mContent = "";
                        a6.Type = 2;
                        lightDetails.add(a6);
                    }
                    // Nodes with typeId 0x0D first ask the gateway for fresh node data under the
                    // busy dialog; ebee_notifyNodeChange then starts Bluetooth. Other types start
                    // Bluetooth at once.
                    if (nodeItem.typeId == 0x0D) {
                        eBEE_gateway.socketConnect.sendNodeGet(meshId);
                        busyShow();
                    } else {
                        isBluetoothEnable();
                        // isBluetoothEnable only posts startConnect, so the callback set here is
                        // in place before the scan actually starts.
                        addBTLCommandListener();
                    }
                }
                // A new adapter is bound on every resume, but it always wraps the same
                // lightDetails list.
                this.adapter = new BltcMenuAdapter(this, lightDetails);
                lightDetail.setAdapter(adapter);
                this.imgBack = findViewById(R.id.image_back);
                imgBack.setOnClickListener(this);
            }
        }
    }//resume...

    private void initDialog() {
        dialogConfirm = new BltcDialogConfirm(this);
        dialogConfirm.setTitle(getString(R.string.ebee_warning_title));
        dialogConfirm.setButtonName(getString(R.string.permission_setting), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                dismissPermission();
                // Opens this app's system settings page; the result comes back with code 3000,
                // which onActivityResult skips.
                Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                localIntent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivityForResult(localIntent, 3000);
            }

            @Override
            public void onNegativeButtonClick(View view) {
                dismissPermission();
                // Refusing to open settings leaves the screen.
                onBackPressed();
            }
        });
    }

    private void showPermission(String deny) {
        runOnUiThread(() -> {
            dialogConfirm.setMessage(String.format(getString(R.string.permission_new_dialog), getString(R.string.app_name), deny));
            dialogConfirm.show();
        });
    }

    private void dismissPermission() {
        runOnUiThread(() -> dialogConfirm.dismiss());
    }

    //==========================================================================================================//
    //3.Override & other Listener//=ebee_Listener//eBEE
    @Override
    protected void ebee_notifyNodeChange(String DID, ArrayList result) {
        super.ebee_notifyNodeChange(DID, result);
        // Only node changes from this screen's gateway are handled; busyDismiss closes the dialog
        // raised in resume for typeId 0x0D.
        if (DID.equals(eBEE_gateway.mDID)) {
            this.busyDismiss();
            this.nodeItem = eBEE_gateway.socketConnect.getNodeItem(this.meshId);
            if (nodeItem == null) {
                return;
            }
            // The scan target is replaced with the converted MAC from the gateway's fresh node
            // data.
            MAC = OtaDevice.transferMAC(nodeItem.MAC);

            if (bltcBTLCommand != null) {
                isBluetoothEnable();
                addBTLCommandListener();
            }

        }
    }//ebee_notifyNodeChange...

    //==========================================================================================================//
    //4.Method//
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finishActivity();
                break;
            case R.id.button_update:
                // Update works only after a scan has found the light. The permission callback
                // branches as in onResume: true shows the settings dialog, false opens the OTA
                // screen.
                if (deviceExist) {
                    RequestPermissions.checkBluetoothPermission(this, (granted, permission, permissions) -> {
                        if (granted) {
                            showPermission(permission);
                        } else {
                            startOTA();
                        }
                    });
                }
                break;
        }
    }


    /**
     * Builds the mesh name bytes as the UTF-8 bytes of "Smart_" followed by the hex-decoded first
     * eight uid characters. For uid "0A1B2C3D…" the result is
     * 'S','m','a','r','t','_',0x0A,0x1B,0x2C,0x3D, ten bytes.
     */
    private byte[] getByteArrayMeshName() {
        byte[] meshNameByte = BltcUtil.hexStringToByteArray(getMeshName(Bleuid));
        byte[] headByte = new byte[0];

        try {
            // UTF-8 is a charset every Java platform must support, so the catch is not expected to
            // run.
            headByte = "Smart_".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte[] resultByte = new byte[headByte.length + meshNameByte.length];
        System.arraycopy(headByte, 0, resultByte, 0, headByte.length);
        System.arraycopy(meshNameByte, 0, resultByte, headByte.length, meshNameByte.length);

        return resultByte;
    }//getByteArrayMeshName...

    public String getMeshName(String Bleuid) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "uid.substring(0,8): " + Bleuid.substring(0, 8));
        // Throws when the uid is null or shorter than 8 characters.
        return Bleuid.substring(0, 8);
    }//getMeshName...

    public String getMeshPwd(String Bleuid) {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "uid.substring(8, 16): " + Bleuid.substring(8, 16));
        // Throws when the uid is null or shorter than 16 characters.
        return Bleuid.substring(8, 16);
    }//getMeshPwd...

    /**
     * There are three outcomes: no BLE support shows a dialog that returns to MainActivity, an
     * enabled adapter posts startConnect, and a disabled one asks the user to turn it on.
     */
    private void isBluetoothEnable() {
        if (!LeBluetooth.getInstance().isSupport(getApplicationContext())) {
            showNoBluetooth();
        } else {
            if (LeBluetooth.getInstance().isEnabled()) {
                mHandler.post(() -> startConnect());
            } else {
                showBluetoothOpen();
            }
        }
    }

    private void blueInit() {
        // Builds the command at most once per activity instance. Later onResume calls only
        // register the receiver again when it is not registered.
        if (!blueInitFinish) {
            blueInitFinish = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.setPriority(999);
            if (mReceiver != null) {
                try {
                    unregisterReceiver(mReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (bltcBTLCommand != null) {
                bltcBTLCommand.removeEventListener();
                bltcBTLCommand.doDestroy();
            }
            // Registered only after any earlier registration and command have been released; the
            // flag is set so onStop knows to unregister.
            registerReceiver(mReceiver, filter);
            bluetoothRegister = true;
            byte[] meshName = getByteArrayMeshName();

            // The password is the hex-decoded uid characters 8 to 16, four bytes for valid hex.
            byte[] password = BltcUtil.hexStringToByteArray(getMeshPwd(Bleuid));

            if (meshName != null) {
                bltcBTLCommand = new BltcBTLCommand(this, this.getAssets(), meshName, password);
                // The OTA listener is attached here; the scan callbacks are attached later by
                // addBTLCommandListener.
                bltcBTLCommand.addOTAEventListener();
            } else {
                ShowMessenge.DbgLog(getClass().getSimpleName(), "read mesh name failed");
            }
        } else if (!bluetoothRegister) {
            // Path taken on later resumes after onStop has unregistered the receiver.
            registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            bluetoothRegister = true;
        }
    }

    private void addBTLCommandListener() {
        bltcBTLCommand.setBTLCommandCallback(new BltcBTLCommand.BTLCommandCallback() {
            @Override
            public void NewLightsCallback(ArrayList<NodeItem> nodeItemList) {
                // Lists that arrive before LE_SCAN, or after onActivityResult clears scan, are
                // ignored.
                if (scan) {
                    int n = -1;
                    // Takes the first node whose mac equals MAC and stops there.
                    for (int i = 0; i < nodeItemList.size(); i++) {
                        if (nodeItemList.get(i).mac.equals(MAC)) {
                            deviceExist = true;
                            n = i;
                            break;
                        }
                    }
                    if (deviceExist) {
                        // deviceExist can still be true from an earlier scan while this list has
                        // no match, leaving n at -1; that case also shows the too-far dialog.
                        if (n != -1) {
                            // The scan values are copied into nodeItem so the LE_SCAN_COMPLETED
                            // check compares the light's current version and OTA code.
                            nodeItem.meshOTA = nodeItemList.get(n).meshOTA;
                            nodeItem.version = nodeItemList.get(n).version;
                            nodeItem.typeId = nodeItemList.get(n).typeId;
                            nodeItem.SType = NodeItem.getSType(nodeItemList.get(n).SType);
                            nodeItem.chipsType = nodeItemList.get(n).chipsType;
                            nodeItem.mac = nodeItemList.get(n).mac;

                            lightDetails.get(version).mContent = nodeItemList.get(n).version;
                            lightDetails.get(kind).mContent = NodeItem.getType(nodeItemList.get(n).typeId);
                            lightDetails.get(stype).mContent = nodeItemList.get(n).SType;
                            //==OTA Code==//

                            ShowMessenge.DbgLog(getClass().getSimpleName(), "new light callback chipsType: " + Integer.toHexString(nodeItemList.get(n).chipsType));

                            ShowMessenge.DbgLog(getClass().getSimpleName(), "meshOTA: " + Integer.toHexString(nodeItemList.get(n).meshOTA));
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "mac: " + nodeItemList.get(n).mac);
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "SType: " + nodeItemList.get(n).SType);

                            if (nodeItem.meshOTA == 0x04) {
                                // For OTA code 0x04 and any unlisted code, a node version part
                                // that sorts before "H" shows "0x0": node "V1.5" gives "H" > "5",
                                // so "0x0", while "V1.J" shows the chip type.
                                if (updateEnable(nodeItemList.get(n).version, "V0.H")) {
                                    lightDetails.get(chiptype).mContent = "0x0";
                                } else {
                                    // Pads the hex chip type to two digits: 0x5 gives "5",
                                    // "00".substring(0, 1) adds "0", and the row reads "0x05". It
                                    // needs chipsType in 0 to 0xFF; three hex digits make the
                                    // substring end negative and throw.
                                    lightDetails.get(chiptype).mContent = "0x" + ("00".substring(0, 2 - Integer.toHexString(nodeItemList.get(n).chipsType).length())) + Integer.toHexString(nodeItemList.get(n).chipsType);
                                }
                            } else if (nodeItem.meshOTA == 0x03 || nodeItem.meshOTA == 0x20 || nodeItem.meshOTA == 0x6 || nodeItem.meshOTA == 0x8) {
                                // Codes 0x03, 0x20, 0x06 and 0x08 show the padded chip type
                                // whatever the version is.
                                lightDetails.get(chiptype).mContent = "0x" + ("00".substring(0, 2 - Integer.toHexString(nodeItemList.get(n).chipsType).length())) + Integer.toHexString(nodeItemList.get(n).chipsType);
                            } else {
                                if (updateEnable(nodeItemList.get(n).version, "V0.H")) {
                                    lightDetails.get(chiptype).mContent = "0x0";
                                } else {
                                    lightDetails.get(chiptype).mContent = "0x" + ("00".substring(0, 2 - Integer.toHexString(nodeItemList.get(n).chipsType).length())) + Integer.toHexString(nodeItemList.get(n).chipsType);
                                }
                            }

                            if (nodeItemList.get(n).meshOTA == 0x04 || nodeItemList.get(n).meshOTA == 0x03 || nodeItemList.get(n).meshOTA == 0x20 || nodeItemList.get(n).meshOTA == 0x6 || nodeItemList.get(n).meshOTA == 0x8) {
                                // Known OTA codes are shown as two-digit hex, so 0x3 reads "0x03"
                                // and 0x20 reads "0x20"; any other code reads "0x0".
                                lightDetails.get(otacode).mContent = "0x" + ("00".substring(0, 2 - Integer.toHexString(nodeItemList.get(n).meshOTA).length())) + Integer.toHexString(nodeItemList.get(n).meshOTA);
                            } else {
                                lightDetails.get(otacode).mContent = "0x0";
                            }
                            //============//
                            lightDetails.get(mac).mContent = nodeItemList.get(n).mac;
                            // The list refresh is posted to the UI thread because it touches the
                            // adapter's views.
                            runOnUiThread(() -> {
                                adapter.notifyData(lightDetails);
                            });
                        } else {
                            showTooFar();
                        }
                    } else {
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "device not exist");
                        showTooFar();
                    }
                }
            }//NewLightsCallback...

            @Override
            public void getInfo(String type, String info1, String info2) {
                switch (type) {
                    case "LE_SCAN":
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "getInfo LE_SCAN");
                        // LE_SCAN marks the scan as running and the light as reachable, so both
                        // noDevice and scan change here.
                        scan = true;
                        noDevice = false;
                        break;
                    case "LE_SCAN_COMPLETED":
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "getInfo LE_SCAN_COMPLETED");
                        busyDismiss();
                        // Completion without an earlier LE_SCAN means the light was not reached.
                        if (noDevice) {
                            showTooFar();
                        } else {
                            ShowMessenge.DbgLog(getClass().getSimpleName(), "meshOTA: " + nodeItem.meshOTA + ", chipType: " + nodeItem.chipsType);

                            // Each OTA code is checked against its own firmware file version; when
                            // the file is not newer, the dialog disables the update button. Code
                            // 0x20 is checked only when newRemoteAdd is set, 0x08 is always
                            // reported as not needing an update, and any unlisted code uses the
                            // 0x04 file.
                            if (nodeItem.meshOTA == 0x03) {
                                if (!updateEnable(nodeItem.version, bltcBTLCommand.getFileVersion_03())) {
                                    showNotNeedUpdate();
                                }
                            } else if (nodeItem.meshOTA == 0x20) {
                                if (newRemoteAdd) {
                                    if (!updateEnable(nodeItem.version, bltcBTLCommand.getFileVersion_20())) {
                                        showNotNeedUpdate();
                                    }
                                }
                            } else if (nodeItem.meshOTA == 0x06) {
                                if (!updateEnable(nodeItem.version, bltcBTLCommand.getFileVersion_06())) {
                                    showNotNeedUpdate();
                                }
                            } else if (nodeItem.meshOTA == 0x08) {
                                showNotNeedUpdate();
                            } else {
                                if (!updateEnable(nodeItem.version, bltcBTLCommand.getFileVersion_04())) {
                                    showNotNeedUpdate();
                                }
                            }
                        }
                        break;
                    case "LE_SCAN_TIMEOUT":
                        ShowMessenge.DbgLog(getClass().getSimpleName(), "getInfo LE_SCAN_TIMEOUT");
                        // A timeout closes the busy dialog and leaves through the too-far dialog.
                        busyDismiss();
                        showTooFar();
                        break;
                }
            }//getInfo...

            @Override
            public void otaFinish(NodeItem nodeItem, DeviceInfo deviceInfo) {

            }//otaFinish...
        });//setBTLCommandCallback...
    }//addBTLCommandListener...

    private void startConnect() {
        ShowMessenge.DbgLog(getClass().getSimpleName(), "startConnect MAC: " + MAC);
        // Nothing happens without a target MAC or a command; otherwise the scan for that address
        // runs under the busy dialog, which getInfo closes on completion or timeout.
        if (MAC != null) {
            if (bltcBTLCommand != null) {
                bltcBTLCommand.startScanMac(0, MAC, false);
                busyShow();
            }
        }
    }//startConnect...

    /**
     * Compares only the part after the first '.' of each version, as plain strings. It returns
     * true when the file's part sorts after the node's. For example, file "V1.H" against node
     * "V1.5" gives "H" > "5", so true. A longer part sorts after a shorter one, so "10" sorts
     * after "9". Both strings need at least one '.', otherwise index 1 throws.
     */
    private boolean updateEnable(String nodeVersion, String fileVersion) {
        // '.' is swapped for ',' because split takes a regex, where '.' would match every
        // character.
        String version_1 = fileVersion.replace('.', ',');
        String version_2 = nodeVersion.replace('.', ',');
        String[] temp_1 = version_1.split(",");
        String[] temp_2 = version_2.split(",");
        return (temp_1[1].length() != temp_2[1].length() ? temp_1[1].length() > temp_2[1].length() : temp_1[1].compareTo(temp_2[1]) > 0);
    }

    private void showFWNotRead() {
        // A new dialog replaces the one made in initView; showNotNeedUpdate later reuses whichever
        // object this field holds.
        dialogMessage = new BltcDialogMessage(this);
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.light_edit_alert_fw_get));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(view -> {
            runOnUiThread(() -> dialogMessage.dismiss());
            finishActivity();
        });
        dialogMessage.setOnCancelListener(dialog -> {
            runOnUiThread(() -> dialogMessage.dismiss());
            finishActivity();
        });
        // The dialog is not shown once the activity is finishing, because its window would be
        // gone.
        if (!this.isFinishing()) {
            runOnUiThread(() -> dialogMessage.show());
        }
    }

    private void showNotNeedUpdate() {
        dialogMessage.setTitle(getString(R.string.ebee_warning_title));
        dialogMessage.setMessage(getString(R.string.light_edit_message_no_need_update));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        // Closing the dialog keeps the screen open but greys out and disables the update button.
        dialogMessage.setOnButtonClickListener(view -> runOnUiThread(() -> {
            dialogMessage.dismiss();
            updateBtn.setEnabled(false);
            updateBtn.setBackgroundResource(R.drawable.icon_button_gray);
        }));
        dialogMessage.setOnCancelListener(dialog -> runOnUiThread(() -> {
            dialogMessage.dismiss();
            updateBtn.setEnabled(false);
            updateBtn.setBackgroundResource(R.drawable.icon_button_gray);
        }));
        if (!this.isFinishing()) {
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
                // Only asks the system to enable Bluetooth; the receiver's STATE_ON branch then
                // starts the scan.
                LeBluetooth.getInstance().enable(getApplicationContext());
            }

            @Override
            public void onNegativeButtonClick(View view) {
                // Declining Bluetooth leaves the screen, since no scan can run.
                runOnUiThread(() -> openBluetoothConfirm.dismiss());
                finishActivity();
            }
        });
        openBluetoothConfirm.setOnCancelListener(dialog -> {
            runOnUiThread(() -> openBluetoothConfirm.dismiss());
            finishActivity();
        });
        if (!this.isFinishing()) {
            runOnUiThread(() -> openBluetoothConfirm.show());
        }
    }

    private void showNoBluetooth() {
        noBluetoothMessag.setTitle(getString(R.string.ebee_warning_title));
        noBluetoothMessag.setMessage(getString(R.string.bt_alert_not_support_bluetooth));
        noBluetoothMessag.setButtonName(getString(R.string.button_i_know));
        noBluetoothMessag.setOnButtonClickListener(view -> {
            runOnUiThread(() -> noBluetoothMessag.dismiss());
            // goActivity is inherited; both paths leave for MainActivity.
            goActivity(MainActivity.class);
        });
        noBluetoothMessag.setOnCancelListener(dialog -> {
            runOnUiThread(() -> noBluetoothMessag.dismiss());
            goActivity(MainActivity.class);
        });
        if (!this.isFinishing()) {
            runOnUiThread(() -> noBluetoothMessag.show());
        }
    }

    private void showTooFar() {
        dialogTooFar.setTitle(getString(R.string.ebee_warning_title));
        dialogTooFar.setMessage(getString(R.string.light_update_message_too_far));
        dialogTooFar.setButtonName(getString(R.string.button_i_know));
        // Both the button and cancel leave the screen, because nothing can be done while the light
        // is out of range.
        dialogTooFar.setOnButtonClickListener(view -> {
            runOnUiThread(() -> dialogTooFar.dismiss());
            finishActivity();
        });
        dialogTooFar.setOnCancelListener(dialog -> {
            runOnUiThread(() -> dialogTooFar.dismiss());
            finishActivity();
        });
        if (!this.isFinishing()) {
            runOnUiThread(() -> dialogTooFar.show());
        }
    }

    private void startOTA() {
        Intent startOTA = new Intent(BltcLightAboutActivity.this, BltcLightOTAActivity.class);
        startOTA.putExtra("POSITION", eBEE_position);
        startOTA.putExtra(MainActivity.MESH_ID, meshId);
        // Passes the node's MAC, converted in resume when that was possible, and uses LIGHTOTA as
        // the request code.
        startOTA.putExtra("Mac address", nodeItem.MAC);
        this.startActivityForResult(startOTA, LIGHTOTA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 3000 comes from the permission or settings flow and is skipped. Any other result
        // clears scan so old node lists are ignored and takes the MAC returned by the OTA screen,
        // which must supply a result Intent.
        if (requestCode != 3000) {
            activityResult = true;
            scan = false;
            MAC = data.getStringExtra("Mac address");
            MAC = OtaDevice.transferMAC(MAC);
            ShowMessenge.DbgLog(getClass().getSimpleName(), "MAC: " + MAC);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back runs the teardown and finish here, then still passes the key to the default
            // handling.
            finishActivity();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void finishActivity() {
        if (bltcBTLCommand != null) {
            // Teardown is posted to the handler and re-checks the field, since another posted
            // teardown may have already cleared it; finish runs only after the command is
            // released.
            mHandler.post(() -> {
                if (bltcBTLCommand != null) {
                    bltcBTLCommand.removeEventListener();
                    bltcBTLCommand.doDestroy();
                    bltcBTLCommand = null;
                }
                finish();
            });
        } else {
            finish();
        }
    }

    private void busyShow() {
        if (!this.isFinishing()) {
            // Repeated calls while the dialog is up do nothing, so dialogs do not stack.
            if (this.busyCnt == 0) {
                this.busyCnt += 1;
                runOnUiThread(() -> this.busyDialog.show());
            }
        }
    }//busyShow...

    private void busyDismiss() {
        // Does nothing when no busy dialog is counted, so an extra dismiss from a second scan
        // event is harmless.
        if (this.busyCnt > 0) {
            this.busyCnt -= 1;
            runOnUiThread(() -> this.busyDialog.dismiss());
        }
    }//busyDismiss...

}
