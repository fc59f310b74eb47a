/*
 * Tests the new-device list, reached from Home through the chooser and a preparation page, which
 * shows access points from the phone's Wi-Fi scan next to gateways found on the LAN. instruction
 * and newDeviceList are reused by GatewayAddWifiSetupTest to reach the list. scanFinds injects
 * scan results through Robolectric's WifiManager shadow and then broadcasts that a scan finished.
 * The first test binds the LAN gateway in row 1 and checks that its DID travels back to the list.
 * The second checks that a row tapped after a repeated scan still opens the device that row shows.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

/**
 * The new-device list finds a
 * device's access point by the Wi-Fi scan and a gateway on the LAN by UPnP; the LAN one is bound.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayAddNewDeviceTest {
    @Rule public StandIn standIn = new StandIn();

    /** Home, add, "new device": the preparation steps. */
    static Activity instruction() {
        Activity home = AppStart.toHome(false);
        home.findViewById(R.id.image_add_new_gateway).performClick();
        Activity chooser = AppStart.next(home);
        chooser.findViewById(R.id.layout_new_device).performClick();
        Activity instruction = AppStart.next(chooser);
        // Fails at once if the chooser routes the new-device entry elsewhere, so the later steps
        // never run on the wrong screen.
        assertTrue(instruction instanceof BltcGatewayNewDeviceInstructionActivity);
        return instruction;
    }

    /** The preparation steps' Continue: the new-device list. */
    static Activity newDeviceList() {
        Activity instruction = instruction();
        instruction.findViewById(R.id.image_continue).performClick();
        return AppStart.next(instruction);
    }

    /** The phone's Wi-Fi scan sees the new device's access point and the home network, as Android reports it. */
    static void scanFinds(Activity activity) {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ScanResult ap = new ScanResult();
        ap.SSID = "Gateway_10404";
        ap.BSSID = "68:ec:62:a4:04:04";
        // 2437 MHz is a 2.4 GHz channel; the home network below uses the same frequency.
        ap.frequency = 2437;
        ScanResult home = new ScanResult();
        home.SSID = "HomeNet";
        home.BSSID = "00:11:22:33:44:55";
        home.frequency = 2437;
        shadowOf(wifi).setScanResults(Arrays.asList(ap, home));
        // Setting the results alone changes nothing on screen; this broadcast is what tells the
        // app that a scan finished.
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    @Test
    public void theListShowsBothKindsAndBindsTheLanGateway() {
        Activity list = newDeviceList();
        scanFinds(list);
        // LAN discovery and scan handling both finish later, so the test idles 4000 ms before
        // reading the screen.
        AppStart.idle(4000);
        String text = AppStart.screenText(list);
        assertTrue(text, text.contains("Gateway_10404") && text.contains("Gateway_10101"));

        // Row 1 is the LAN gateway Gateway_10101 and row 0 the access point, the row the Wi-Fi
        // setup test opens; the bridging page here prefills GW_10101 as the name.
        GatewaySettingSteps.clickItem(list, R.id.list_device, 1);
        Activity bridging = AppStart.next(list);
        assertEquals("GW_10101", ((EditText) bridging.findViewById(R.id.device_name)).getText().toString());
        ((EditText) bridging.findViewById(R.id.gateway_setting_device_password)).setText("gwpass01");
        bridging.findViewById(R.id.image_continue).performClick();
        // Binding waits on the gateway, so the test polls up to 8000 ms for the page to finish
        // instead of asserting at once.
        AppStart.waitUntil(8000, bridging::isFinishing);
        assertEquals("EBGW-000101-LBNVX", shadowOf(bridging).getResultIntent().getStringExtra("DID"));
        GatewayItem stored = new DBItem().getGatewayJsonParse(new EBEEDB(bridging).getGateway().get(0));
        assertEquals("GW_10101", stored.mName);
        assertEquals("gwpass01", stored.mPassword);
        assertEquals("68ec62a10101", stored.mMac);
        // The bridging result is handed to the list, which must pass the same DID on in its own
        // result to whoever opened it.
        AppStart.deliverResult(bridging, list);
        assertEquals("EBGW-000101-LBNVX", shadowOf(list).getResultIntent().getStringExtra("DID"));
    }

    @Test
    public void aRowTappedWhileANewScanComesInOpensTheDeviceItShows() {
        Activity list = newDeviceList();
        scanFinds(list);
        AppStart.idle(4000);
        // A second, identical scan arrives after the list is already shown. idleMainLooper
        // delivers it without the longer wait, so the tap below lands right after the list is
        // refreshed.
        scanFinds(list);
        ShadowLooper.idleMainLooper();
        // Row 1 must still open GW_10101, the item that row displays after the refresh.
        GatewaySettingSteps.clickItem(list, R.id.list_device, 1);
        Activity bridging = AppStart.next(list);
        assertEquals("GW_10101", ((EditText) bridging.findViewById(R.id.device_name)).getText().toString());
    }
}
