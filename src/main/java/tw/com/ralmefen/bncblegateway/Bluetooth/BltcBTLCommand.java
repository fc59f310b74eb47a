/*
 * Drives device discovery and firmware updates (OTA) for a Bluetooth mesh of lights through the
 * shared TelinkLightService instance and the application object. A client calls startScan or
 * startScanMac and receives every discovered light through BTLCommandCallback, each flagged with
 * whether the bundled firmware for its OTA code is newer than its own. For an update run,
 * setOtaLights queues devices and connects to the first; status events then chain login, a version
 * query, startOTAV2 and, once a finished device reports its version again, a move to the next
 * queued device. Events only arrive after addOTAEventListener, and OTADevice and listenerCnt are
 * static, so every instance shares them.
 */
package tw.com.ralmefen.bncblegateway.Bluetooth;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.view.View;

import com.telink.bluetooth.TelinkLog;
import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.event.LeScanEvent;
import com.telink.bluetooth.event.MeshEvent;
import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LeAutoConnectParameters;
import com.telink.bluetooth.light.LeRefreshNotifyParameters;
import com.telink.bluetooth.light.LeScanParameters;
import com.telink.bluetooth.light.NotificationInfo;
import com.telink.bluetooth.light.OtaDeviceInfo;
import com.telink.bluetooth.light.Parameters;
import com.telink.util.Event;
import com.telink.util.EventListener;
import com.telink.util.Strings;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.NodeItem;
import tw.com.ralmefen.bncblegateway.model.OTAModel;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Implements EventListener<String> so the application can deliver the seven event types registered
 * in addOTAEventListener to performed.
 */
public class BltcBTLCommand implements EventListener<String> {
    public static final String FACTORY_MESH_NAME = "Smart_mesh";
    public static final String FACTORY_MESH_PASSWORD = "8888";
    public static final String ENDO_MESH_NAME = "endo";
    public static final String ENDO_MESH_PASSWORD = "smartledz";

    /**
     * MAC of the device the current step works on. It is written on login, on a list click, by
     * setOtaLights, by setOTADevice and when moving to the next queued device. Status callbacks
     * read it to tag progress and completion, and OTA completion uses it as the key into
     * otaLightsMap.
     */
    private static String OTADevice;
    /**
     * OTA codes as reported in a device's meshOtaCode; paired with a chip type, they select one
     * firmware model in otaModels.
     */
    public static final byte OTA_CODE_LIGHT_02 = (byte) 0x02;
    public static final byte OTA_CODE_LIGHT = (byte) 0x04;
    public static final byte OTA_CODE_EXT = (byte) 0x03;
    public static final byte OTA_CODE_REMOTE = (byte) 0x20;
    public static final byte OTA_CODE_LIGHT_58 = (byte) 0x06;
    public static final byte OTA_CODE_08 = (byte) 0x08;

    /**
     * CHIP_TYPE_EXT and CHIP_TYPE_LIGHT_58 share the value 0x58, so a lookup with either one
     * matches the same models.
     */
    public static final byte CHIP_TYPE_LIGHT = (byte) 0x69;
    public static final byte CHIP_TYPE_EXT = (byte) 0x58;
    public static final byte CHIP_TYPE_REMOTE = (byte) 0x66;
    public static final byte CHIP_TYPE_LIGHT_OLD = (byte) 0x67;
    public static final byte CHIP_TYPE_LIGHT_58 = (byte) 0x58;

    /**
     * Credential arrays are 16 bytes, zero padded after the text. They are used for scanning,
     * login and auto connect. meshName is replaced by every scan result in onLeScan, so later
     * scans and auto connects use the mesh name of the last device seen.
     */
    private byte[] meshName;
    private byte[] loginName;
    private byte[] password;
    private Handler mHandler;
    /**
     * When false, a completed OTA schedules autoConnect to the same device after 5 s so its new
     * version can be read. The first constructor ends with false; the second keeps the true set by
     * init.
     */
    private boolean LightOTA;
    /**
     * Set by startScanMac. While true, every scan result is also reported through the otaFinish
     * callback, and a logout triggers a fresh login.
     */
    private boolean otaFinish;
    private boolean onlyVersion;
    /**
     * Scan results, at most one per MAC; the whole list is passed to NewLightsCallback after each
     * change.
     */
    private ArrayList<NodeItem> addNewLights;
    /**
     * Update queue whose head is the next device to handle; otaLightsMap holds the same NodeItem
     * objects keyed by their MAC field.
     */
    private ArrayList<NodeItem> otaLights;
    private HashMap<String, NodeItem> otaLightsMap;
    /**
     * Pending retry of the version query; onNotificationEvent cancels it when a version reply
     * arrives.
     */
    private Runnable getVersionRunnable;
    /**
     * Static count that only takes the values 0 and 1, because add acts only at 0 and remove only
     * above 0.
     */
    private static int listenerCnt = 0;
    /**
     * One bundled firmware per (OTA code, chip type) pair, filled in init and looked up by
     * getOTAFile.
     */
    private ArrayList<OTAModel> otaModels;

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    private String fileName;
    /**
     * May be null; every notification checks it before calling.
     */
    private BTLCommandCallback commandCallback;
    public void setBTLCommandCallback(BTLCommandCallback CommandCallback) {
        commandCallback = CommandCallback;
    }

    /**
     * Copies the factory name into both meshName and loginName, and the factory password into
     * 16-byte arrays; "8888", for example, gives four bytes followed by twelve zeros. After init
     * it sets LightOTA to false, overriding the true that init sets.
     */
    public BltcBTLCommand(Context context, AssetManager assets) {
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "BltcBTLCommand init");
        try {
            meshName = new byte[16];
            for (int i = 0; i < FACTORY_MESH_NAME.getBytes("UTF-8").length; i++) {
                meshName[i] = FACTORY_MESH_NAME.getBytes("UTF-8")[i];
            }

            loginName = new byte[16];
            for (int i = 0; i < FACTORY_MESH_NAME.getBytes("UTF-8").length; i++) {
                loginName[i] = FACTORY_MESH_NAME.getBytes("UTF-8")[i];
            }

            password = new byte[16];
            for (int i = 0; i < FACTORY_MESH_PASSWORD.getBytes("UTF-8").length; i++) {
                password[i] = FACTORY_MESH_PASSWORD.getBytes("UTF-8")[i];
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        init(context, assets);
        LightOTA = false;
    }

    /**
     * Uses Name for both the mesh name and the login name. An array longer than 16 bytes throws
     * ArrayIndexOutOfBoundsException during the copy. LightOTA keeps the true value set by init.
     */
    public BltcBTLCommand(Context context, AssetManager assets, byte[] Name, byte[] Password ) {
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "BltcBTLCommand set mesh init");


        meshName = new byte[16];
        for (int i = 0; i < Name.length; i++) {
            meshName[i] = Name[i];
        }

        loginName = new byte[16];
        for (int i = 0; i < Name.length; i++) {
            loginName[i] = Name[i];
        }

        password = new byte[16];
        for (int i = 0; i < Password.length; i++) {
            password[i] = Password[i];
        }

        init(context, assets);
    }

    /**
     * Registers four firmware models, resets the OTA state and hands the application a Mesh built
     * from the credential arrays, then loads each model's firmware from assets. It must run after
     * the arrays are filled, because the Mesh takes the same array references as both its factory
     * and its current credentials.
     */
    private void init(Context context, AssetManager assets) {

        otaModels = new ArrayList<>();
        otaModels.add(new OTAModel(context.getString(R.string.light_ota_04),"" , null, OTA_CODE_LIGHT, CHIP_TYPE_LIGHT_OLD));
        otaModels.add(new OTAModel(context.getString(R.string.light_ota_03),"" , null, OTA_CODE_EXT, CHIP_TYPE_LIGHT_58));
        otaModels.add(new OTAModel(context.getString(R.string.light_ota_20),"" , null, OTA_CODE_REMOTE, CHIP_TYPE_REMOTE));
        otaModels.add(new OTAModel(context.getString(R.string.light_ota_06_eyeconexpro),"" , null, OTA_CODE_LIGHT_58, CHIP_TYPE_LIGHT_58));

        addNewLights = new ArrayList<>();
        otaLights = new ArrayList<>();
        otaLightsMap = new HashMap<>();
        mHandler = new Handler();
        OTADevice = "";
        LightOTA = true;
        otaFinish = false;
        onlyVersion = false;

        eBEEApplication.getApp().doInit();

        final Mesh mesh = new Mesh();
        mesh.factoryName = meshName;
        mesh.factoryPassword = password;
        mesh.name = meshName;
        mesh.password = password;
        eBEEApplication.getApp().setupMesh(mesh);

        OTAModel model;
        // Each model passed here is the list's own entry, so the setOtaModels call inside
        // readFileVersionV2 writes it back into its own slot.
        for (int i = 0; i < otaModels.size(); i++) {
            model = otaModels.get(i);
            readFileVersionV2(model, assets);
        }
    }


    public int getListenerCnt(){
        return listenerCnt;
    }
    /**
     * Registers this object for the seven event types only when the shared count is zero. Later
     * calls from any instance do nothing until removeEventListener brings the count back to zero.
     */
    public void addOTAEventListener(){
        if(listenerCnt == 0){
            listenerCnt ++;
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "addListener listenerCnt: " + listenerCnt);
            eBEEApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN", this);
            eBEEApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED", this);
            eBEEApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT", this);
            eBEEApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
            eBEEApplication.getApp().addEventListener("com.telink.bluetooth.light.GET_DEVICE_STATE", this);
            eBEEApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_OFFLINE", this);
            eBEEApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_ERROR", this);
        }
    }

    public void setOnlyVersion(boolean onlyVersion) {
        this.onlyVersion = onlyVersion;
    }

    /**
     * Acts only while the count is positive, so repeated calls never take it below zero. The
     * listeners removed are the ones registered with this object.
     */
    public void removeEventListener(){
        if(listenerCnt > 0){
            listenerCnt --;
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "removeListener Listener listenerCnt: " + listenerCnt);
            eBEEApplication.getApp().removeEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN", this);
            eBEEApplication.getApp().removeEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED", this);
            eBEEApplication.getApp().removeEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT", this);
            eBEEApplication.getApp().removeEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
            eBEEApplication.getApp().removeEventListener("com.telink.bluetooth.light.GET_DEVICE_STATE", this);
            eBEEApplication.getApp().removeEventListener("com.telink.bluetooth.light.EVENT_OFFLINE", this);
            eBEEApplication.getApp().removeEventListener("com.telink.bluetooth.light.EVENT_ERROR", this);
        }
    }

    public void setLightOTA(boolean ota){
        LightOTA = ota;
    }

    public void doDestroy(){
        eBEEApplication.getApp().doDestroy();
    }


    /**
     * Each event is cast to the class that matches its type string. Any type not listed falls
     * through with no action.
     */
    @Override
    public void performed(Event<String> event) {
        String eType = event.getType();

        switch (eType){
            case "com.telink.bluetooth.light.EVENT_LE_SCAN":
                onLeScan((LeScanEvent) event);
                break;

            case "com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED":
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "LE_SCAN_COMPLETED");
                if(commandCallback!=null) {
                    commandCallback.getInfo("LE_SCAN_COMPLETED","","");
                }
                break;

            case "com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT":
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "LE_SCAN_TIMEOUT");
                if(commandCallback!=null) {
                    commandCallback.getInfo("LE_SCAN_TIMEOUT","","");
                }
                break;

            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                onDeviceStatusChanged((DeviceEvent) event);
                break;

            case "com.telink.bluetooth.light.GET_DEVICE_STATE":
                onNotificationEvent((NotificationEvent) event);
                break;

            case "com.telink.bluetooth.light.EVENT_OFFLINE":
                onMeshEventOffline((MeshEvent) event);
                break;

            case "com.telink.bluetooth.light.EVENT_ERROR":
                onMeshEventError((MeshEvent) event);
                break;

        }
    }

    /**
     * Static, so it changes the target device for every instance.
     */
    public static void setOTADevice(String macAddress) {
        OTADevice = macAddress;
    }

    /**
     * Reads the whole asset named by model.updateFile into mFirmwareData and takes the four bytes
     * at offsets 2 to 5 as the version string; bytes "V1.5" there give mFileVersion "V1.5". Any
     * exception, such as a missing asset or a file shorter than six bytes, is printed and ends the
     * load early, so the fields after the failing step are not set.
     */
    public void readFileVersionV2(OTAModel model, AssetManager assets) {

        ShowMessenge.DbgLogWarm(this.getClass().getSimpleName(),
                "otaCode: " + model.otaCode + ", chipType: " + model.chipType + " fileVersion: " + model.mFileVersion);
        try {
            final InputStream in = assets.open(model.updateFile);

            model.mFirmwareData = new byte[in.available()];
            in.read(model.mFirmwareData);
            in.close();
            final byte[] tmp = new byte[4];
            System.arraycopy(model.mFirmwareData, 2, tmp, 0, tmp.length);
            model.mFileVersion = new String(tmp);
            setOtaModels(model);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * CHIP_TYPE_EXT has the same value as CHIP_TYPE_LIGHT_58, so this finds the model registered
     * as (OTA_CODE_EXT, CHIP_TYPE_LIGHT_58).
     */
    public String getFileVersion_03() {
        return getOTAFile(OTA_CODE_EXT, CHIP_TYPE_EXT).mFileVersion;
    }

    public String getFileVersion_04() {
        return getOTAFile(OTA_CODE_LIGHT, CHIP_TYPE_LIGHT_OLD).mFileVersion;
    }


    public String getFileVersion_20() {
        return getOTAFile(OTA_CODE_REMOTE, CHIP_TYPE_REMOTE).mFileVersion;
    }

    public String getFileVersion_06() {
        return getOTAFile(OTA_CODE_LIGHT_58, CHIP_TYPE_LIGHT_58).mFileVersion;
    }

    public String getFileVersion_02() {
        return getOTAFile(OTA_CODE_LIGHT, CHIP_TYPE_LIGHT).mFileVersion;
    }


    /**
     * Clears the result list and reports it empty right away, so a UI drops old entries before new
     * results arrive.
     */
    public void startScan(int delay) {
        addNewLights.clear();
        if(commandCallback!=null) {
            commandCallback.NewLightsCallback(addNewLights);
        }
        TelinkLightService.Instance().idleMode(true);

        // The scan starts after delay milliseconds. If the mesh is empty at that moment it never
        // starts, and the caller has only received the empty list.
        mHandler.postDelayed(() -> {
                if (eBEEApplication.getApp().isEmptyMesh()) {
                    return;
                }

                Mesh mesh = eBEEApplication.getApp().getMesh();
                mesh.factoryName = meshName;
                mesh.factoryPassword = password;
                byte[] meshName = mesh.factoryName;
                LeScanParameters params = LeScanParameters.create();

                    // Results are filtered by the mesh name. After 10 s the service emits
                    // EVENT_LE_SCAN_TIMEOUT, which reaches the callback as
                    // getInfo("LE_SCAN_TIMEOUT").
                    params.setMeshName(meshName);
                    params.setOutOfMeshName("kick");
                    params.setTimeoutSeconds(10);
                    TelinkLightService.Instance().startScan(params);
            }, delay);
    }

    /**
     * Same flow as startScan, but the scan filters on sourceMAC instead of the mesh name. It also
     * stores OTAFinish, which changes how onLeScan and a logout are handled.
     */
    public void startScanMac(int delay, String sourceMAC, boolean OTAFinish) {
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "startScanMac: " +sourceMAC);
        otaFinish = OTAFinish;
        addNewLights.clear();
        if(commandCallback!=null) {
            commandCallback.NewLightsCallback(addNewLights);
        }
        TelinkLightService.Instance().idleMode(true);

        mHandler.postDelayed(() -> {
            if (eBEEApplication.getApp().isEmptyMesh()) {
                return;
            }
            Mesh mesh = eBEEApplication.getApp().getMesh();
            mesh.factoryName = meshName;
            mesh.factoryPassword = password;
            LeScanParameters params = LeScanParameters.create();

                params.setScanMac(sourceMAC);
                params.setOutOfMeshName("kick");
                params.setTimeoutSeconds(10);
                TelinkLightService.Instance().startScan(params);
        }, delay);
    }


    /**
     * auto connect
     */

    public void autoConnect(final String sourceMAC) {
        // Does nothing if the service instance is null. Otherwise it puts the service into idle
        // mode, optionally starts an auto connect, and then configures notification refresh.
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "auto connect mac: " + sourceMAC);
        if (TelinkLightService.Instance() != null) {
            TelinkLightService.Instance().idleMode(true);

            // When getMode() returns 8, no connect is attempted, but notification refresh is still
            // configured below.
            if (TelinkLightService.Instance().getMode() != 8) {
                // do auto connect

                if (eBEEApplication.getApp().isEmptyMesh()) {
                    return;
                }

                Mesh mesh = eBEEApplication.getApp().getMesh();
                // An empty mesh name or password returns before the refresh settings are applied.
                if (mesh.name.length == 0 || mesh.password.length == 0) {
                    TelinkLightService.Instance().idleMode(true);
                    return;
                }

                LeAutoConnectParameters connectParams = Parameters.createAutoConnectParameters();

                    // The parameters use this object's credential arrays rather than the mesh's
                    // fields; meshName may already have been replaced by a scan result.
                    connectParams.setMeshName(meshName);
                    connectParams.setPassword(password);
                    connectParams.setMeshNameLogin(loginName);
                    connectParams.setConnectMac(sourceMAC);
                    connectParams.autoEnableNotification(true);


                // While the mesh reports an OTA in progress, the target MAC is replaced by the MAC
                // of mesh.otaDevice.
                if (mesh.isOtaProcessing()) {
                    connectParams.setConnectMac(mesh.otaDevice.mac);
                }
                TelinkLightService.Instance().enableNotification();
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "autoConnect");
                TelinkLightService.Instance().autoConnect(connectParams);
            }

            LeRefreshNotifyParameters refreshNotifyParams = Parameters.createRefreshNotifyParameters();

                // The refresh runs 2 times at 2000 ms intervals; connectDevice uses the same
                // settings.
                refreshNotifyParams.setRefreshRepeatCount(2);
                refreshNotifyParams.setRefreshInterval(2000);

            TelinkLightService.Instance().autoRefreshNotify(refreshNotifyParams);
        }
    }

    /**
     * Connects straight to one MAC, passing 15 as the second argument. Login is not started here;
     * it follows when the STATUS_CONNECTED status (1) arrives in onDeviceStatusChanged.
     */
    public void connectDevice(final String sourceMAC) {

        if (TelinkLightService.Instance() != null) {
            TelinkLightService.Instance().idleMode(true);
            TelinkLightService.Instance().connect(sourceMAC, 15);
            TelinkLightService.Instance().enableNotification();

            LeRefreshNotifyParameters refreshNotifyParams = Parameters.createRefreshNotifyParameters();

            refreshNotifyParams.setRefreshRepeatCount(2);
            refreshNotifyParams.setRefreshInterval(2000);

            TelinkLightService.Instance().autoRefreshNotify(refreshNotifyParams);
        }
    }


    /**
     * Sends command 0xC7 to meshAddress and schedules a retry. The parameter named version carries
     * the MAC passed from the login handler. The retry is cancelled only in onNotificationEvent
     * when a notification whose first byte is 0 arrives, so until then this repeats every 3 s.
     */
    public void sendGetVersionCommand(int meshAddress, String version) {
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "sendGetVersionCommand");
        // The login state is captured once per call. Each retry uses the value from the call that
        // scheduled it, not the state at the moment it fires.
        final boolean connected = TelinkLightService.Instance().isLogin();
        if(commandCallback!=null) {
            commandCallback.getInfo("getVersionCommand", String.valueOf(meshAddress),"");
        }
        mHandler.removeCallbacks(getVersionRunnable);
        // The runnable is rebuilt on each call, so it keeps this call's meshAddress, MAC and
        // login state. Any pending earlier runnable is dropped.
        getVersionRunnable = () -> {
            if (connected) {
                sendGetVersionCommand(meshAddress,version);
            } else {
                connectDevice(version);
            }
        };
        // The delayed retry calls this method again, which posts a fresh runnable, so the retries
        // continue for as long as no version reply arrives.
        mHandler.postDelayed(getVersionRunnable, 3 * 1000);
        TelinkLightService.Instance().sendCommandNoResponse((byte)0xC7, meshAddress, new byte[]{0x20,0x00});
    }

    /**
     * Replaces the queue and map with the given items and connects to the first one. The items
     * themselves are shared, not copied, so the MAC rewrite below is visible in que, otaLights and
     * the map alike.
     */
    public void setOtaLights(ArrayList<NodeItem> que) {
        otaLights.clear();
        otaLightsMap.clear();
        otaLights.addAll(que);
        for (int i = 0; i < que.size(); i++) {
            // An empty result from transferMAC keeps the original MAC; otherwise the item's MAC is
            // rewritten before it becomes the map key.
            String MAC = OtaDevice.transferMAC(que.get(i).MAC);
            if (!MAC.equals("")) {
                que.get(i).MAC = MAC;
            }

            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "setOtaLights: " +que.get(i).MAC);
            otaLightsMap.put(que.get(i).MAC, que.get(i));
        }

        // With an empty queue nothing connects and OTADevice keeps its old value.
        if (que.size() > 0) {
            OTADevice = que.get(0).MAC;
            connectDevice(OTADevice);
        }
    }

    /**
     * Does nothing while the application has no connected device. A missing model or firmware data
     * only logs. Progress then arrives as status 52 events, and completion as status 50.
     */
    public void startOTAV2(byte otaCode, byte chipType) {
        if(eBEEApplication.getApp().getConnectDevice() != null) {
            ShowMessenge.DbgLog(this.getClass().getSimpleName(),"start ota otaCode: "+ otaCode + ", chipType: " + chipType);
            OTAModel model = getOTAFile(otaCode, chipType);
            if (model == null || model.mFirmwareData == null) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(),"no firmware for otaCode: "+ otaCode + ", chipType: " + chipType);
                return;
            }
            TelinkLightService.Instance().startOta(model.mFirmwareData );
        }
    }

    /**
     * handle scan events
     */

    private void onLeScan(LeScanEvent event) {
        // Scan results are dropped, with only a log line, whenever the mesh's getDeviceAddress()
        // returns -1.
        if(eBEEApplication.getApp().getMesh().getDeviceAddress() == -1){
            ShowMessenge.DbgLog(this.getClass().getSimpleName(),"哎呦，网络里的灯泡太多了！目前可以有256灯");
            return;
        }
        switch (event.getType()){
            case "com.telink.bluetooth.light.EVENT_LE_SCAN":

                if(commandCallback!=null) {
                    commandCallback.getInfo("LE_SCAN","","");
                }

                final NodeItem light = new NodeItem();

                // Overwrites the shared meshName field, which later scans and auto connects reuse.
                meshName = ((DeviceInfo) event.getArgs()).meshName;
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "mac: " + ((DeviceInfo) event.getArgs()).macAddress);
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "firmwareVersion: " + byteToASCII(((DeviceInfo) event.getArgs()).firmwareVersion));
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "firmwareRevision: " + ((DeviceInfo) event.getArgs()).firmwareRevision);
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "sType: " + ((DeviceInfo) event.getArgs()).sType);
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "roleTypeCode: " + ((DeviceInfo) event.getArgs()).roleTypeCode);
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "chipsCode: " + ((DeviceInfo) event.getArgs()).chipsCode);
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "rssi: " + ((DeviceInfo) event.getArgs()).rssi);
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "meshOtaCode: " + ((DeviceInfo) event.getArgs()).meshOtaCode);

                light.mac = ((DeviceInfo) event.getArgs()).macAddress;
                light.selected = false;
                light.otaFinish = false;
                light.meshId = ((DeviceInfo) event.getArgs()).meshAddress;
                light.firmwareRevision = ((DeviceInfo) event.getArgs()).firmwareRevision;
                light.typeId = ((DeviceInfo) event.getArgs()).productUUID;
                light.rssi = String.valueOf(((DeviceInfo) event.getArgs()).rssi);
                light.sType = ((DeviceInfo) event.getArgs()).sType;
                light.roleType = ((DeviceInfo) event.getArgs()).roleTypeCode;
                light.chipsType = ((DeviceInfo) event.getArgs()).chipsCode;
                light.meshOTA = ((DeviceInfo) event.getArgs()).meshOtaCode;
                light.progress = 0;
                light.scanExist = true;
                light.showProgress = false;
                light.updateEnable = false;
                // The firmware version bytes are turned into text with the platform default
                // charset by byteToASCII.
                light.version = byteToASCII(((DeviceInfo) event.getArgs()).firmwareVersion);

                // The reported OTA code selects which bundled file to compare against: 0x03, 0x20
                // and 0x06 use their own files, 0x08 never offers an update, and any other code is
                // compared with the 0x04 file.
                if (((DeviceInfo) event.getArgs()).meshOtaCode == 0x03) {
                    light.updateEnable = updateEnable(byteToASCII(((DeviceInfo) event.getArgs()).firmwareVersion), getFileVersion_03());
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), ((DeviceInfo) event.getArgs()).meshOtaCode + " 0x03 light.updateEnable: " + light.updateEnable);
                } else if (((DeviceInfo) event.getArgs()).meshOtaCode == 0x20) {
                    light.updateEnable = updateEnable(byteToASCII(((DeviceInfo) event.getArgs()).firmwareVersion), getFileVersion_20());
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), ((DeviceInfo) event.getArgs()).meshOtaCode + " 0x20 light.updateEnable: " + light.updateEnable);
                } else if (((DeviceInfo) event.getArgs()).meshOtaCode == 0x06) {
                    light.updateEnable = updateEnable(byteToASCII(((DeviceInfo) event.getArgs()).firmwareVersion), getFileVersion_06());
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), ((DeviceInfo) event.getArgs()).meshOtaCode + " 0x06 light.updateEnable: " + light.updateEnable);
                } else if (((DeviceInfo) event.getArgs()).meshOtaCode == 0x08) {
                    light.updateEnable = false;
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), ((DeviceInfo) event.getArgs()).meshOtaCode + " 0x08 light.updateEnable: " + light.updateEnable);
                } else {
                    light.updateEnable = updateEnable(byteToASCII(((DeviceInfo) event.getArgs()).firmwareVersion), getFileVersion_04());
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), ((DeviceInfo) event.getArgs()).meshOtaCode + " 0x04 light.updateEnable: " + light.updateEnable);
                }


                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "device otaCode: " + ((DeviceInfo) event.getArgs()).meshOtaCode + ", chipType: " + ((DeviceInfo) event.getArgs()).chipsCode + " light.updateEnable: " + light.updateEnable+ ", light.sType: " + light.sType);
                // Devices reporting "V0.F" use a narrower table that names only the sType values
                // -1, 0, 10, 11 and 12. Any value missing from the table in use leaves SType
                // unassigned.
                if (byteToASCII(((DeviceInfo) event.getArgs()).firmwareVersion).equals("V0.F")) {
                    switch (light.sType) {
                        case -1:
                        case 0:
                            light.SType = "BM021";
                            break;

                        case 10:
                            light.SType = "BM020";
                            break;
                        case 11:
                            light.SType = "BM023";
                            break;
                        case 12:
                            light.SType = "BM025";
                            break;
                    }
                } else {
                    switch (light.sType) {
                        case -1:
                        case 0:
                            light.SType = "BM021";
                            break;

                        case 1:
                            light.SType = "BM026_PA_OUTD";
                            break;

                        case 2:
                            light.SType = "BM026_NonPA";
                            break;

                        case 3:
                            light.SType = "GW_PA";
                            break;
                        case 4:
                            light.SType = "GW_NonPA";
                            break;
                        case 5:
                            light.SType = "RC_BOARD_PA";
                            break;
                        case 6:
                            light.SType = "RC_BOARD_NonPA";
                            break;
                        case 7:
                            light.SType = "E3_8266_BOARD";
                            break;
                        case 8:
                            light.SType = "BM027_PA";
                            break;

                        case 9:
                            light.SType = "BM027_NonPA";
                            break;
                        case 10:
                            light.SType = "BM020";
                            break;
                        case 11:
                            light.SType = "BM023";
                            break;

                        case 12:
                            light.SType = "BM025";
                            break;
                        case 13:
                            light.SType = "BM026_PA";
                            break;
                        case 14:
                            light.SType = "BM028_PA";
                            break;
                        case 15:
                            light.SType = "BM028_NonPA";
                            break;
                        case 16:
                            light.SType = "BM032_PA";
                            break;
                        case 17:
                            light.SType = "BM032_NonPA";
                            break;
                        case 22:
                            light.SType = "BM035";
                            break;
                    }
                }

                // A click toggles the item's selection and sets the shared OTADevice from the
                // view's tag, which must be a String or the cast throws ClassCastException.
                light.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "light onclick " + v.getTag());
                        OTADevice = (String) v.getTag();

                        light.selected = !(light.selected);

                    }
                });

                // Only the first sighting of a MAC is kept. Later sightings are discarded, but
                // NewLightsCallback still fires for them.
                boolean isExist = false;
                for (int i = 0; i < addNewLights.size(); i++) {
                    if (addNewLights.get(i).mac.equals(((DeviceInfo) event.getArgs()).macAddress)) {
                        isExist = true;
                        break;
                    }
                }
                if (isExist == false) {
                    // Only new entries get a display name, built from the product UUID and the
                    // MAC.
                    light.nodeName = getLightName(((DeviceInfo) event.getArgs()).productUUID, ((DeviceInfo) event.getArgs()).macAddress);


                    addNewLights.add(light);
                } else {
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "isExist");
                }
                if(commandCallback!=null) {
                    commandCallback.NewLightsCallback(addNewLights);
                }


                // In otaFinish mode every result, duplicates included, is reported with the
                // freshly built NodeItem.
                if (otaFinish) {
                    light.nodeName = getLightName(((DeviceInfo) event.getArgs()).productUUID,((DeviceInfo) event.getArgs()).macAddress );

                    if(commandCallback!=null) {
                        commandCallback.otaFinish(light,(DeviceInfo) event.getArgs());
                    }
                }
                break;
            case "com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED":
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "LE_SCAN_COMPLETED");
                if(commandCallback!=null) {
                    commandCallback.getInfo("LE_SCAN_COMPLETED","","");
                }
                break;

            case "com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT":
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "LE_SCAN_TIMEOUT");
                if(commandCallback!=null) {
                    commandCallback.getInfo("LE_SCAN_TIMEOUT","","");
                }
                break;
        }
    }

    private void onDeviceStatusChanged(DeviceEvent event) {
        switch (event.getType()) {
            // connect / login
            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                final int status = ((DeviceInfo) event.getArgs()).status;
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "status: " +status);
                // Status 1 is logged as connected, and login follows with loginName and password;
                // the next step arrives as status 3.
                if (status == 1) {
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "STATUS_CONNECTED");
                    if(commandCallback!=null) {
                        commandCallback.getInfo("STATUS_CONNECTED","","");
                    }

                    TelinkLightService.Instance().login(loginName, password);
                } else if (status == 3) {

                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "STATUS_LOGIN");
                    // On login, the device's MAC becomes OTADevice, so later progress and
                    // completion events are tagged with it.
                    final String sourceMAC = ((DeviceInfo) event.getArgs()).macAddress;
                    OTADevice = sourceMAC;
                    if(commandCallback!=null) {
                        commandCallback.getInfo("STATUS_LOGIN","",sourceMAC);
                    }


                    // Sets rssi to "Connect" on the logged-in device's entry and clears it on all
                    // others, so the list shows which device is connected.
                    for (int i = 0; i < addNewLights.size(); i++) {
                        if (addNewLights.get(i).mac.equals(OTADevice)) {
                            addNewLights.get(i).rssi = "Connect";
                        } else {
                            addNewLights.get(i).rssi = "";
                        }
                    }
                    if(commandCallback!=null) {
                        commandCallback.NewLightsCallback(addNewLights);
                    }

                    TelinkLightService.Instance().enableNotification();
                    // The version query runs 500 ms after login, with the device's mesh address
                    // and its MAC; the retry uses that MAC to reconnect.
                    mHandler.postDelayed(() -> sendGetVersionCommand(((DeviceInfo) event.getArgs()).meshAddress,((DeviceInfo) event.getArgs()).macAddress), 500);
                } else if (status == 60) {
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "STATUS_GET_FIRMWARE_COMPLETED");
                    if(commandCallback!=null) {
                        commandCallback.getInfo("STATUS_GET_FIRMWARE_COMPLETED",((DeviceInfo) event.getArgs()).firmwareRevision,OTADevice);
                    }
                } else if (status == 61) {
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "STATUS_GET_FIRMWARE_FAILURE");
                    if(commandCallback!=null) {
                        commandCallback.getInfo("STATUS_GET_FIRMWARE_FAILURE","","");
                    }
                } else if (status == 4) {
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "STATUS_LOGOUT");
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "OTADevice: " + OTADevice+ ", otaFinish: " + otaFinish);
                    // In otaFinish mode a logout triggers a fresh login, so the updated device can
                    // report its new version.
                    if(otaFinish) {
                        if (!TelinkLightService.Instance().isLogin()) {
                            TelinkLightService.Instance().login(loginName, password);
                        }
                    }
                    if(commandCallback!=null) {
                        commandCallback.getInfo("STATUS_LOGOUT","",OTADevice);
                    }
                } else if (status == 52) {
                    // For status 52, the event argument is an OtaDeviceInfo, which carries the
                    // progress value.
                    final OtaDeviceInfo deviceInfo = (OtaDeviceInfo) event.getArgs();
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "STATUS_OTA_PROGRESS progress: " + deviceInfo.progress + ", OTADevice: " + OTADevice);
                    if (commandCallback != null) {
                        commandCallback.getInfo("STATUS_OTA_PROGRESS", String.valueOf(deviceInfo.progress), OTADevice);
                    }
                } else if (status == 50) {
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "STATUS_OTA_COMPLETED");
                    if(commandCallback!=null) {
                        commandCallback.getInfo("STATUS_OTA_COMPLETED","",OTADevice);
                    }
                    // This flag makes the device's next version reply advance the queue instead of
                    // starting another OTA. It relies on OTADevice being a key in otaLightsMap.
                    otaLightsMap.get(OTADevice).otaFinish = true;

                    // With LightOTA true, reconnecting after completion is left to the caller.
                    if(!LightOTA) {
                        mHandler.postDelayed(() -> autoConnect(OTADevice), 5000);

                    }
                }
                break;
            case "com.telink.bluetooth.light.EVENT_CURRENT_CONNECT_CHANGED":
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "CURRENT_CONNECT_CHANGED");
                if(commandCallback!=null) {
                    commandCallback.getInfo("CURRENT_CONNECT_CHANGED","","");

                }
                break;
        }
    }


    /**
     * The first byte of the notification parameters selects the kind: 0 is a version reply, 4 is
     * mesh OTA progress, 5 is OTA state. Other values are ignored.
     */
    private void onNotificationEvent(NotificationEvent event) {
        final byte[] data = ((NotificationInfo) event.getArgs()).params;
        if (data[0] == 0x0) { // get version
            // Bytes 1 to 4 form the version text, for example "V1.5".
            String versionString = Strings.bytesToString(Arrays.copyOfRange(data, 1, 5));
            int index = ((NotificationInfo) event.getArgs()).src;
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), " src:" +index + " get version success: " +versionString);
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "getVersion:" + Integer.toHexString(index) + "  version:" + versionString);

            mHandler.removeCallbacks(getVersionRunnable);
            if(commandCallback!=null) {
                commandCallback.getInfo("STATUS_GET_FIRMWARE_COMPLETED",versionString,"");
            }
            // The device is looked up by the MAC in the notification's deviceInfo. A device
            // outside the update queue takes the else branch below.
            NodeItem found = otaLightsMap.get(((NotificationInfo) event.getArgs()).deviceInfo.macAddress);
            if (found != null) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "otafinish: " +found.otaFinish);
                // A device that has finished its OTA gets the reported version. Its scan entry is
                // replaced by the queued item, it leaves the queue and map, and the link is
                // dropped before the next device is handled.
                if (found.otaFinish) {
                    found.version = versionString;
                    for (int i = 0; i < addNewLights.size(); i++) {
                        if (addNewLights.get(i).mac.equals(found.mac)) {
                            addNewLights.set(i, found);
                        }
                    }
                    otaLights.remove(found);
                    otaLightsMap.remove(found.mac);
                    TelinkLightService.Instance().disconnect();
                    TelinkLightService.Instance().idleMode(true);
                    if(commandCallback!=null) {
                        commandCallback.NewLightsCallback(addNewLights);
                    }
                    if (otaLights.size() > 0) {
                        // The next device is reached 500 ms later through autoConnect.
                        mHandler.postDelayed(() ->{
                            // insert a colon after every two characters
                            if (!otaLights.get(0).MAC.contains(":")) {
                                char[] chars = otaLights.get(0).MAC.toCharArray();
                                String MAC = "";
                                for (int j = 0; j < chars.length; j++) {
                                    MAC = MAC + chars[j];
                                    // A colon follows each odd index except the last;
                                    // "A4C138123456" becomes "A4:C1:38:12:34:56".
                                    if (j % 2 == 1 && j != chars.length - 1) {
                                        MAC = MAC + ":";
                                    }
                                }
                                otaLights.get(0).MAC = MAC;
                            }

                            OTADevice = otaLights.get(0).MAC;
                            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "Next Device " + OTADevice);
                            autoConnect(OTADevice);

                        }, 500);
                    }else{
                        // With the queue empty, "OTA FINISH" reports the version and a code tag.
                        // For example, meshOTA 0x03 with chipsType 0x58 gives hex "3", padded to
                        // "0x03", then "0x03_58".
                        if(commandCallback!=null) {
                            commandCallback.getInfo("OTA FINISH",
                                    versionString
                                            ,"0x" + ("00").substring(0, 2 - Integer.toHexString(found.meshOTA).length()) +
                                            Integer.toHexString(found.meshOTA) + "_" + Integer.toHexString(found.chipsType));
                        }
                    }
                } else {
                    // The firmware choice follows these rules. An OTA code outside the five known
                    // ones uses the (0x04, 0x67) model. Codes 0x02 and 0x04 on chip 0x69 also use
                    // (0x04, 0x67). Anything else uses its own pair; for example, 0x06 on chip
                    // 0x58 takes the (0x06, 0x58) model.
                    if (found.meshOTA != OTA_CODE_LIGHT && found.meshOTA != OTA_CODE_EXT && found.meshOTA != OTA_CODE_REMOTE && found.meshOTA != OTA_CODE_LIGHT_58 && found.meshOTA != OTA_CODE_LIGHT_02) {
                        startOTAV2(OTA_CODE_LIGHT, CHIP_TYPE_LIGHT_OLD);
                    } else {

                        if(found.meshOTA == OTA_CODE_LIGHT_02 && found.chipsType == CHIP_TYPE_LIGHT){
                            startOTAV2(OTA_CODE_LIGHT, CHIP_TYPE_LIGHT_OLD);

                        }else if(found.meshOTA == OTA_CODE_LIGHT && found.chipsType == CHIP_TYPE_LIGHT){
                            startOTAV2(OTA_CODE_LIGHT, CHIP_TYPE_LIGHT_OLD);
                        }else {
                            startOTAV2(found.meshOTA, found.chipsType);
                        }
                    }
                }
            } else {
                // A version reply from a device not in the queue drops the link and reconnects to
                // the queue head. This branch does not remove the head, so the same first device
                // is tried again.
                TelinkLightService.Instance().disconnect();
                TelinkLightService.Instance().idleMode(true);
                if (otaLights.size() > 0) {
                    String MAC = OtaDevice.transferMAC(otaLights.get(0).MAC);

                    if (!MAC.equals("")) {
                        otaLights.get(0).MAC = MAC;
                    }

                    OTADevice = otaLights.get(0).MAC;
                    ShowMessenge.DbgLog(this.getClass().getSimpleName(), "Next Device " + OTADevice);
                    connectDevice(OTADevice);
                }
            }

        } else if (data[0] == 0x4) {
            // Mesh OTA progress is only logged; data[1] holds the progress value.
            TelinkLog.w("mesh ota progress: " + data[1]);
        } else if (data[0] == 5) {
            // Only the state byte values 0 and 2 are logged by name; any other value is logged as
            // busy, and no action follows.
            final byte state = data[1];
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "OTA State response--" + state);

            if (state == (byte) 0x00) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "OTA_STATE_IDLE");
            } else if (state == (byte) 0x02) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "OTA_STATE_MASTER");
            } else {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "OTA State response: Busy!!! Stopped!--" + state);
            }
        }
    }

    /**
     * Errors are only logged and forwarded as the "ERROR" tag; no reconnect is attempted here.
     */
    private void onMeshEventError(MeshEvent event) {
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "ERROR");
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "OTADevice: " + OTADevice);
        if(commandCallback!=null) {
            commandCallback.getInfo("ERROR","","");
        }
    }

    /**
     * Offline events are only logged and forwarded as "Offline"; recovery is left to the callback.
     */
    private void onMeshEventOffline(MeshEvent event) {
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "Offline");
        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "OTADevice: " + OTADevice);
        if(commandCallback!=null) {
            commandCallback.getInfo("Offline","","");
        }
    }

    /**
     * The name is a prefix chosen from the value passed as sType (the callers pass productUUID),
     * followed by the last three hex digits of the MAC. "A4:C1:38:12:34:56" becomes
     * "A4C138123456", substring(9, 12) gives "456", and 0x02 yields "CCT_456". A MAC shorter than
     * 12 hex digits throws StringIndexOutOfBoundsException.
     */
    private String getLightName(int sType, String mac){
        String name = mac.replace(":", "").substring(9, 12) ;
        String prefix = null;

        switch (sType) {
            case 0x01:
                prefix = "SC_";
                break;
            case 0x02:
                prefix = "CCT_";
                break;
            case 0x03:
                prefix = "RGB_";
                break;
            case 0x04:
                prefix = "RGBW_";
                break;
            case 0x05:
                prefix = "RGBWW_";
                break;
            case 0x06:
                prefix = "DIMMER_";
                break;
            case 0x0D:
                prefix = "Motion_";
                break;
            case 0x10:
                prefix = "Repeater_";
                break;
            case 0x11:
                prefix = "Relay_";
                break;
            case 0x14:
                prefix = "Switch_";
                break;
            case 0x15:
                prefix = "CO_";
                break;
            case 0x18:
                prefix = "Triac0~10v_";
                break;
            case 0x1A:
                prefix = "Triac1~10v_";
                break;
            case 0x0C:
                prefix = "Remote_";
                break;
            case 0x1C:
                prefix = "Remote_";
                break;
            case 0x1D:
            case 0x1E:
                prefix = "Adapter0~10V_";
                break;
            case 0x20:
            case 0x22:
            case 0x23:
                prefix = "SS_Adapter_";
                break;
            case 0x26:
                prefix = "WS_";
                break;
            case 0x1F:
                prefix = "Strip_";
                break;
            default:
                prefix = "UNKNOW_";
                break;
        }

        return prefix + name;
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first; {0x0A, (byte) 0xFF} gives
     * "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Big-endian: b[0] is the most significant byte, and only the first four bytes are read. {0,
     * 0, 1, 2} gives 258, and fewer than four bytes throws ArrayIndexOutOfBoundsException.
     */
    public static int byteArrayToInt(byte[] b) {
        return b[3] & 0xFF |
                (b[2] & 0xFF) << 8 |
                (b[1] & 0xFF) << 16 |
                (b[0] & 0xFF) << 24;
    }
    /**
     * Decodes with the platform default charset.
     */
    private String byteToASCII(byte[] bytes) {
        return new String(bytes);
    }

    /**
     * Inverse of byteArrayToInt: 258 gives {0, 0, 1, 2}.
     */
    public static byte[] intToByteArray(int a)
    {
        byte[] ret = new byte[4];
        ret[3] = (byte) (a & 0xFF);
        ret[2] = (byte) ((a >> 8) & 0xFF);
        ret[1] = (byte) ((a >> 16) & 0xFF);
        ret[0] = (byte) ((a >> 24) & 0xFF);
        return ret;
    }

    /**
     * The second argument is the bundled file's version, so true means the file is newer. For
     * example, device "V1.9" against file "V1.10" compares "9" with "10"; the longer part wins, so
     * the result is true.
     */
    public boolean updateEnable(String devVersionS, String phoneVersionS) {
        // Dots become commas before the split on commas, so both separators divide parts in the
        // same way.
        phoneVersionS = phoneVersionS.replace('.', ',');
        devVersionS = devVersionS.replace('.', ',');
        if (devVersionS.equals("") && phoneVersionS.equals("")) {
            return true;
        } else {
            // The dot-separated parts are compared in order, a longer part counting as larger and
            // parts of equal length compared as strings, e.g. device "V1.3" against file "V1.5"
            // returns true. A missing part counts as empty. Two empty strings return true.
            String[] phoneParts = phoneVersionS.split(",");
            String[] devParts = devVersionS.split(",");
            for (int i = 0; i < Math.max(phoneParts.length, devParts.length); i++) {
                String p = i < phoneParts.length ? phoneParts[i] : "";
                String d = i < devParts.length ? devParts[i] : "";
                int cmp = p.length() != d.length() ? p.length() - d.length() : p.compareTo(d);
                if (cmp != 0) {
                    return cmp > 0;
                }
            }
            return false;
        }
    }

    /**
     * Replaces every entry with the same code and chip pair. A model that matches no entry is not
     * added.
     */
    private void setOtaModels(OTAModel otaModel){
        for (int i=0; i<otaModels.size(); i++){
            if(otaModels.get(i).otaCode == otaModel.otaCode
                    && otaModels.get(i).chipType == otaModel.chipType){
                otaModels.set(i,otaModel);
            }
        }
    }

    /**
     * Returns the first entry with the given pair, or null if none matches. Callers that read
     * fields directly from the result throw NullPointerException on null.
     */
    private OTAModel getOTAFile(byte otaCode, byte chipType) {
        for (int i = 0; i < otaModels.size(); i++) {
            if (otaModels.get(i).otaCode == otaCode && otaModels.get(i).chipType == chipType) {
                return otaModels.get(i);
            }
        }
        return null;
    }

    /**
     * getInfo receives an event tag such as "STATUS_LOGIN", a value such as a version, progress or
     * mesh address, and a MAC, with empty strings where a value does not apply.
     */
    public interface BTLCommandCallback {
        void NewLightsCallback(ArrayList<NodeItem> nodeArrayList);
        void getInfo(String ota,String version,String MAC);
        void otaFinish(NodeItem newlights,DeviceInfo deviceInfo);
    }
}
