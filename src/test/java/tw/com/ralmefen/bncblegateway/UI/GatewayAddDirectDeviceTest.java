/*
 * Adds a gateway while the phone is already joined to the device's own access point, using helpers
 * from the other gateway tests. The first test expects only that device listed and opens its Wi-Fi
 * list. It enters a mismatched, then a matching home password, then checks the log for the
 * settings sent, the suggested name, the DID returned and the MAC stored in the database. The
 * second test leaves the device list while a scan is still answering and checks that late results
 * fill no list.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

/**
 * A phone already joined to the new device's own access point picks the home network from
 * the networks the device sees (getScan on gateway_local_url), and the device is bridged and stored.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayAddDirectDeviceTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void theDeviceSeenFromItsOwnAccessPointJoinsTheChosenNetwork() {
        // Sets the phone's current network to the device's AP name and BSSID; the MAC stored at
        // the end is this BSSID in lowercase without colons.
        GatewayAddWifiSetupTest.phoneOn("Gateway_10404", "68:ec:62:a4:04:04");
        Activity list = GatewayAddNewDeviceTest.newDeviceList();
        GatewayAddNewDeviceTest.scanFinds(list);
        AppStart.waitUntil(5000, () -> AppStart.screenText(list).contains("Gateway_10404"));
        // Only the AP the phone is on may be offered; another gateway's name must not appear.
        assertTrue(AppStart.screenText(list), !AppStart.screenText(list).contains("Gateway_10101"));
        GatewaySettingSteps.clickItem(list, R.id.list_device, 0);
        Activity wifiList = AppStart.next(list);
        assertTrue(wifiList instanceof BltcGatewayNewDeviceWifiListActivity);

        Dialog password = GatewaySettingSteps.pickHomeNet(wifiList);
        // The two entries differ, so the next alert shown must be
        // gateway_setting_alert_new_confirm.
        GatewaySettingSteps.confirmWifiPassword(password, "homepass", "homepasx");
        assertEquals(wifiList.getString(R.string.gateway_setting_alert_new_confirm), GatewaySettingSteps.dialogMessage());
        GatewaySettingSteps.clickInDialog(R.id.dialog_bltc_button_positive);
        // Marked after the mismatch, so the log check below sees only what follows the matching
        // entry.
        long mark = AppStart.logMark();
        GatewaySettingSteps.confirmWifiPassword(password, "homepass", "homepass");
        AppStart.idle(1500);
        Activity bridging = AppStart.next(wifiList);

        // Bridging can take a while; the wait for the connect layout is capped at 25 s.
        AppStart.waitUntil(25000, () -> bridging.findViewById(R.id.layout_connect).isShown());
        // The JSON sent must carry the chosen SSID and the matching password, with the auth and
        // cipher values shown.
        assertTrue(AppStart.logSince(mark).contains("\"essid\":\"HomeNet\",\"auth\":4,\"cipher\":0,\"password\":\"homepass\""));
        assertEquals("GW_10404", ((EditText) bridging.findViewById(R.id.device_name)).getText().toString());
        ((EditText) bridging.findViewById(R.id.gateway_setting_device_password)).setText("12345678");
        bridging.findViewById(R.id.image_continue).performClick();
        // The new device's DID goes back to the caller as the result extra.
        assertEquals("EBGW-000404-NEWAP", shadowOf(bridging).getResultIntent().getStringExtra("DID"));
        // The first stored gateway row is parsed back; its MAC must be the AP's BSSID, lowercase
        // and without separators.
        GatewayItem stored = new DBItem().getGatewayJsonParse(new EBEEDB(bridging).getGateway().get(0));
        assertEquals("68ec62a40404", stored.mMac);
    }

    @Test
    public void leavingWhileTheDeviceIsNotSeenStopsTheSearch() {
        GatewayAddWifiSetupTest.phoneOn("Gateway_10404", "68:ec:62:a4:04:04");
        Activity instruction = GatewayAddNewDeviceTest.instruction();
        instruction.findViewById(R.id.image_continue).performClick();
        Activity list = AppStart.next(instruction);
        ListView rows = list.findViewById(R.id.list_device);
        // This scan answer lists only the home network, so no device row can appear.
        scanSeesOnlyHomeNet(list);
        AppStart.idle(1500);
        list.findViewById(R.id.image_back).performClick();
        // backTo returns to the instruction screen once the list has closed.
        AppStart.backTo(instruction);
        // The scan still under way when the screen closed answers, and later the device shows up.
        scanSeesOnlyHomeNet(list);
        AppStart.idle(1500);
        GatewayAddNewDeviceTest.scanFinds(list);
        AppStart.idle(1500);
        // rows was captured before leaving, so its adapter would show anything set after the
        // screen closed.
        assertNull(rows.getAdapter());
    }

    private static void scanSeesOnlyHomeNet(Activity activity) {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // ScanResult's fields are public, so an instance is filled directly.
        ScanResult homeNet = new ScanResult();
        homeNet.SSID = "HomeNet";
        homeNet.BSSID = "00:11:22:33:44:55";
        shadowOf(wifi).setScanResults(Collections.singletonList(homeNet));
        // Robolectric does not send the scan broadcast on its own, so it is sent after the results
        // are set.
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }
}
