// Stands in for the Telink BLE mesh SDK's com.telink.bluetooth.light.LightService: a BLE radio in memory, with the lights listed in a data file (stubs/ble-mesh.txt).
package com.telink.bluetooth.light;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.telink.TelinkApplication;
import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.event.LeScanEvent;
import com.telink.bluetooth.event.NotificationEvent;
import com.telink.util.Event;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The lights are read once per process from the file named by the system property ebee.ble.mesh
 * (default stubs/ble-mesh.txt, relative to the working directory) and stay in memory; a firmware
 * update changes the light's version there. Every light in the file is in range. Results come as
 * events through the application's dispatchEvent, a short while after the call, as over the air.
 */
public abstract class LightService extends Service {

    private static final String TAG = "LightService";
    private static final String DATA_FILE_PROPERTY = "ebee.ble.mesh";
    private static final String DATA_FILE_DEFAULT = "stubs/ble-mesh.txt";

    private static final String EVENT_LE_SCAN = "com.telink.bluetooth.light.EVENT_LE_SCAN";
    private static final String EVENT_LE_SCAN_COMPLETED = "com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED";
    private static final String EVENT_LE_SCAN_TIMEOUT = "com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT";
    private static final String EVENT_STATUS_CHANGED = "com.telink.bluetooth.light.EVENT_STATUS_CHANGED";
    private static final String GET_DEVICE_STATE = "com.telink.bluetooth.light.GET_DEVICE_STATE";

    private static final int STATUS_CONNECTED = 1;
    private static final int STATUS_LOGIN = 3;
    private static final int STATUS_LOGOUT = 4;
    private static final int STATUS_OTA_COMPLETED = 50;
    private static final int STATUS_OTA_PROGRESS = 52;

    private static final int MODE_IDLE = 1;
    private static final int MODE_SCAN_MESH = 2;
    private static final int MODE_AUTO_CONNECT_MESH = 8;
    private static final int MODE_OTA = 16;

    /**
     * Opcode of a request to a light; with params[0] 0x20 it asks for the firmware version.
     */
    private static final int OPCODE_GET_STATUS = 0xC7;
    private static final byte GET_VERSION = 0x20;
    private static final int ADDRESS_ALL = 0xFFFF;
    private static final int OTA_PACKET_SIZE = 16;

    private static final long SCAN_HIT_DELAY = 200;
    private static final long CONNECT_DELAY = 300;
    private static final long LOGIN_DELAY = 200;
    private static final long REPLY_DELAY = 100;
    private static final long OTA_TICK = 20;
    private static final long REBOOT_DELAY = 200;

    private static List<Light> lights;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int mode = MODE_IDLE;
    private Light connected;
    private boolean login;
    private boolean notification;
    private byte[] otaFirmware;
    private int otaSent;
    private final Runnable otaTick = this::sendOtaPackets;

    /**
     * A light in range: what it advertises, and the password of its mesh.
     */
    private static class Light {
        final DeviceInfo info = new DeviceInfo();
        byte[] password;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Stops scanning, connecting and updating.
     *
     * @param disconnect also drops the link to the connected light
     */
    public void idleMode(boolean disconnect) {
        handler.removeCallbacksAndMessages(null);
        mode = MODE_IDLE;
        if (disconnect) {
            disconnect();
        }
    }

    public int getMode() {
        return mode;
    }

    /**
     * Finds the lights of the parameters' mesh (or the one with their MAC): one LE_SCAN event a
     * light, then at the timeout LE_SCAN_COMPLETED, or LE_SCAN_TIMEOUT when none was found.
     */
    public void startScan(Parameters params) {
        final LeScanParameters scan = (LeScanParameters) params;
        handler.removeCallbacksAndMessages(null);
        mode = MODE_SCAN_MESH;
        final List<Light> found = new ArrayList<>();
        for (Light light : lights()) {
            boolean match;
            if (scan.scanMac != null) {
                match = light.info.macAddress.equalsIgnoreCase(scan.scanMac);
            } else {
                match = sameBytes(light.info.meshName, scan.meshName)
                        || (scan.outOfMeshName != null
                        && sameBytes(light.info.meshName, scan.outOfMeshName.getBytes(StandardCharsets.UTF_8)));
            }
            if (match) {
                found.add(light);
            }
        }
        long delay = 0;
        for (final Light light : found) {
            delay += SCAN_HIT_DELAY;
            handler.postDelayed(() -> dispatch(new LeScanEvent(EVENT_LE_SCAN, info(new DeviceInfo(), light, 0))), delay);
        }
        handler.postDelayed(() -> {
            mode = MODE_IDLE;
            dispatch(new LeScanEvent(found.isEmpty() ? EVENT_LE_SCAN_TIMEOUT : EVENT_LE_SCAN_COMPLETED, null));
        }, Math.max(delay, scan.timeoutSeconds * 1000L));
    }

    /**
     * Connects to the light with this MAC: STATUS_CONNECTED, after which the caller logs in. A
     * light not in range gives STATUS_LOGOUT after the timeout.
     */
    public boolean connect(final String mac, int timeoutSeconds) {
        disconnect();
        final Light light = find(mac);
        if (light == null) {
            handler.postDelayed(() -> {
                DeviceInfo info = new DeviceInfo();
                info.macAddress = mac;
                info.status = STATUS_LOGOUT;
                dispatch(new DeviceEvent(EVENT_STATUS_CHANGED, info));
            }, timeoutSeconds * 1000L);
            return true;
        }
        handler.postDelayed(() -> {
            connected = light;
            dispatch(new DeviceEvent(EVENT_STATUS_CHANGED, info(new DeviceInfo(), light, STATUS_CONNECTED)));
        }, CONNECT_DELAY);
        return true;
    }

    /**
     * Logs in to the connected light: STATUS_LOGIN when the mesh name and password are those of
     * its mesh; otherwise the light drops the link, STATUS_LOGOUT.
     */
    public boolean login(final byte[] meshName, final byte[] password) {
        if (connected == null) {
            return false;
        }
        final Light light = connected;
        handler.postDelayed(() -> checkLogin(light, meshName, password, notification), LOGIN_DELAY);
        return true;
    }

    /**
     * Connects to the parameters' light (by MAC, or the first of their mesh) and logs in with
     * their mesh name and password: STATUS_LOGIN or STATUS_LOGOUT. Without such a light in range
     * it keeps looking, so nothing is reported.
     */
    public void autoConnect(Parameters params) {
        final LeAutoConnectParameters connect = (LeAutoConnectParameters) params;
        disconnect();
        mode = MODE_AUTO_CONNECT_MESH;
        Light target = null;
        for (Light light : lights()) {
            if ((connect.connectMac == null || light.info.macAddress.equalsIgnoreCase(connect.connectMac))
                    && sameBytes(light.info.meshName, connect.meshName)) {
                target = light;
                break;
            }
        }
        if (target == null) {
            return;
        }
        final Light light = target;
        final byte[] loginName = connect.meshNameLogin != null ? connect.meshNameLogin : connect.meshName;
        handler.postDelayed(() -> {
            connected = light;
            checkLogin(light, loginName, connect.password, notification || connect.autoEnableNotification);
        }, CONNECT_DELAY);
    }

    /**
     * The lights' online-state notifications this would ask for have no listener in the app, so
     * the stand-in sends none.
     */
    public void autoRefreshNotify(Parameters params) {
    }

    /**
     * Lets the connected light's notifications through, up to the next disconnect.
     */
    public boolean enableNotification() {
        notification = true;
        return true;
    }

    public boolean isLogin() {
        return login;
    }

    /**
     * Sends a request through the connected light to the light(s) at the mesh address. A version
     * request (0xC7, params[0] 0x20) is answered by each addressed light of the mesh with a
     * GET_DEVICE_STATE notification: params[0] 0, params[1..4] its version.
     */
    public boolean sendCommandNoResponse(byte opcode, final int address, byte[] params) {
        if (!login) {
            return false;
        }
        if ((opcode & 0xFF) == OPCODE_GET_STATUS && params != null && params.length > 0 && params[0] == GET_VERSION) {
            final Light via = connected;
            for (final Light light : lights()) {
                if (sameBytes(light.info.meshName, via.info.meshName) && sameBytes(light.password, via.password)
                        && (address == ADDRESS_ALL || light.info.meshAddress == address)) {
                    handler.postDelayed(() -> {
                        if (login && notification && connected == via) {
                            NotificationInfo reply = new NotificationInfo();
                            reply.params = new byte[10];
                            System.arraycopy(light.info.firmwareVersion, 0, reply.params, 1,
                                    Math.min(4, light.info.firmwareVersion.length));
                            reply.src = light.info.meshAddress;
                            reply.deviceInfo = info(new DeviceInfo(), light, 0);
                            dispatch(new NotificationEvent(GET_DEVICE_STATE, reply));
                        }
                    }, REPLY_DELAY);
                }
            }
        }
        return true;
    }

    /**
     * Sends the firmware to the logged-in light in 16-byte packets: STATUS_OTA_PROGRESS events up
     * to 100, then STATUS_OTA_COMPLETED. The light then runs the new firmware, whose version is
     * bytes 2 to 5 of the image, and restarts, which drops the link (STATUS_LOGOUT).
     */
    public boolean startOta(byte[] firmware) {
        if (!login || firmware == null || firmware.length == 0) {
            return false;
        }
        mode = MODE_OTA;
        otaFirmware = firmware.clone();
        otaSent = 0;
        handler.removeCallbacks(otaTick);
        handler.postDelayed(otaTick, OTA_TICK);
        return true;
    }

    /**
     * Drops the link to the connected light, which reports STATUS_LOGOUT.
     */
    public void disconnect() {
        handler.removeCallbacks(otaTick);
        notification = false;
        if (connected != null) {
            Light light = connected;
            connected = null;
            dispatch(new DeviceEvent(EVENT_STATUS_CHANGED, info(new DeviceInfo(), light, STATUS_LOGOUT)));
        }
        login = false;
    }

    private void checkLogin(Light light, byte[] meshName, byte[] password, boolean notify) {
        if (connected != light) {
            return;
        }
        if (sameBytes(light.info.meshName, meshName) && sameBytes(light.password, password)) {
            login = true;
            notification = notify;
            dispatch(new DeviceEvent(EVENT_STATUS_CHANGED, info(new DeviceInfo(), light, STATUS_LOGIN)));
        } else {
            Log.w(TAG, "login refused by " + light.info.macAddress);
            disconnect();
        }
    }

    /**
     * One step of the update: about a hundredth of the image a step, so progress goes up by at
     * least one each time.
     */
    private void sendOtaPackets() {
        Light light = connected;
        if (!login || light == null) {
            return;
        }
        int length = otaFirmware.length;
        int step = Math.max(OTA_PACKET_SIZE, (length + 99) / 100);
        otaSent = Math.min(length, otaSent + step);
        OtaDeviceInfo progress = (OtaDeviceInfo) info(new OtaDeviceInfo(), light, STATUS_OTA_PROGRESS);
        progress.progress = (int) (otaSent * 100L / length);
        dispatch(new DeviceEvent(EVENT_STATUS_CHANGED, progress));
        if (otaSent < length) {
            handler.postDelayed(otaTick, OTA_TICK);
            return;
        }
        if (length >= 6) {
            light.info.firmwareVersion = Arrays.copyOfRange(otaFirmware, 2, 6);
            light.info.firmwareRevision = new String(light.info.firmwareVersion, StandardCharsets.UTF_8);
        }
        otaFirmware = null;
        mode = MODE_IDLE;
        dispatch(new DeviceEvent(EVENT_STATUS_CHANGED, info(new DeviceInfo(), light, STATUS_OTA_COMPLETED)));
        handler.postDelayed(() -> {
            air(light);
            if (connected == light) {
                disconnect();
            }
        }, REBOOT_DELAY);
    }

    /**
     * The light reboots into its new firmware, leaving the mesh and joining it again. A gateway
     * stand-in (another process) learns of it from ble-air.txt next to the classes the harness
     * names (standin.classes): one line, the MAC without colons and the new version.
     */
    private static void air(Light light) {
        java.io.File air = new java.io.File(System.getProperty("standin.classes", "target/classes"), "../ble-air.txt");
        try (java.io.FileWriter w = new java.io.FileWriter(air, true)) {
            w.write(light.info.macAddress.replace(":", "").toLowerCase() + " "
                    + new String(light.info.firmwareVersion, StandardCharsets.UTF_8) + "\n");
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + air, e);
        }
    }

    private void dispatch(Event<String> event) {
        ((TelinkApplication) getApplication()).dispatchEvent(event);
    }

    private static Light find(String mac) {
        for (Light light : lights()) {
            if (light.info.macAddress.equalsIgnoreCase(mac)) {
                return light;
            }
        }
        return null;
    }

    /**
     * A copy of the light's state, so later changes do not reach events already sent.
     */
    private static DeviceInfo info(DeviceInfo to, Light light, int status) {
        DeviceInfo from = light.info;
        to.meshName = from.meshName.clone();
        to.macAddress = from.macAddress;
        to.firmwareVersion = from.firmwareVersion.clone();
        to.firmwareRevision = from.firmwareRevision;
        to.sType = from.sType;
        to.roleTypeCode = from.roleTypeCode;
        to.chipsCode = from.chipsCode;
        to.rssi = from.rssi;
        to.meshOtaCode = from.meshOtaCode;
        to.meshAddress = from.meshAddress;
        to.productUUID = from.productUUID;
        to.status = status;
        return to;
    }

    /**
     * Mesh names and passwords are sent padded with zero bytes, so these are left out of the
     * comparison.
     */
    private static boolean sameBytes(byte[] a, byte[] b) {
        return Arrays.equals(withoutPadding(a), withoutPadding(b));
    }

    private static byte[] withoutPadding(byte[] bytes) {
        if (bytes == null) {
            return new byte[0];
        }
        int length = bytes.length;
        while (length > 0 && bytes[length - 1] == 0) {
            length--;
        }
        return Arrays.copyOf(bytes, length);
    }

    /**
     * One light a line, fields separated by blanks: mac meshName password address type sType role
     * chips otaCode rssi version. Blank lines and lines starting with '#' are skipped.
     */
    private static synchronized List<Light> lights() {
        if (lights == null) {
            lights = new ArrayList<>();
            String path = System.getProperty(DATA_FILE_PROPERTY, DATA_FILE_DEFAULT);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] f = line.split("\\s+");
                    if (f.length < 11) {
                        Log.w(TAG, "skipped, too few fields: " + line);
                        continue;
                    }
                    Light light = new Light();
                    light.info.macAddress = f[0];
                    light.info.meshName = f[1].getBytes(StandardCharsets.UTF_8);
                    light.password = f[2].getBytes(StandardCharsets.UTF_8);
                    light.info.meshAddress = Integer.decode(f[3]);
                    light.info.productUUID = Integer.decode(f[4]);
                    light.info.sType = Integer.decode(f[5]).byteValue();
                    light.info.roleTypeCode = Integer.decode(f[6]).byteValue();
                    light.info.chipsCode = Integer.decode(f[7]).byteValue();
                    light.info.meshOtaCode = Integer.decode(f[8]).byteValue();
                    light.info.rssi = Integer.decode(f[9]);
                    light.info.firmwareVersion = f[10].getBytes(StandardCharsets.UTF_8);
                    light.info.firmwareRevision = f[10];
                    lights.add(light);
                }
            } catch (IOException e) {
                Log.w(TAG, "no lights: cannot read " + path, e);
            }
        }
        return lights;
    }
}
