/*
 * Covers the Wi-Fi setup page, opened from row 0 of the new-device list, which holds the device's
 * access point. phoneOn sets the connection the phone reports through Robolectric's WifiManager
 * shadow, and it must run before the page opens because the page prefills the network name from
 * it. The main test rejects mismatched passwords and then drives the bridging page through a
 * ConnectivityManager network callback that the test fires by hand. It ends by checking the stored
 * gateway and the DID returned through both pages. The second test checks that a network name
 * Android withholds still opens the page.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

/**
 * A new device's Wi-Fi is set through its own access point (the stand-in's
 * EBGW-000404-NEWAP on gateway_local_url); passwords that differ are refused first.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayAddWifiSetupTest {
    @Rule public StandIn standIn = new StandIn();

    /** The phone's Wi-Fi connection, as Android reports it; a null name is one Android does not give the app. */
    static void phoneOn(String ssid, String bssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // When ssid is null the WifiInfo keeps its own name; the second test expects
        // WifiManager.UNKNOWN_SSID in the name field in that case.
        if (ssid != null) shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        // 2437 MHz matches the frequency of both scan results from
        // GatewayAddNewDeviceTest.scanFinds.
        shadowOf(info).setFrequency(2437);
        shadowOf(wifi).setConnectionInfo(info);
    }

    @Test
    public void theDeviceJoinsTheHomeNetworkAndIsStored() {
        phoneOn("HomeNet", "00:11:22:33:44:55");
        Activity list = GatewayAddNewDeviceTest.newDeviceList();
        GatewayAddNewDeviceTest.scanFinds(list);
        AppStart.idle(4000);
        GatewaySettingSteps.clickItem(list, R.id.list_device, 0);
        Activity wifi = AppStart.next(list);
        // The name comes from the connection set by phoneOn, not from the scan list.
        assertEquals("HomeNet", ((EditText) wifi.findViewById(R.id.wifi)).getText().toString());

        ((EditText) wifi.findViewById(R.id.password)).setText("homepass");
        ((EditText) wifi.findViewById(R.id.repassword)).setText("homepas");
        // The two passwords, homepass and homepas, differ by one letter, so Continue must stop at
        // the mismatch dialog instead of opening the next page.
        wifi.findViewById(R.id.image_continue).performClick();
        assertEquals(wifi.getString(R.string.gateway_add_wifi_alert_password), GatewaySettingSteps.dialogMessage());
        GatewaySettingSteps.clickInDialog(R.id.dialog_bltc_button_positive);
        ((EditText) wifi.findViewById(R.id.repassword)).setText("homepass");
        wifi.findViewById(R.id.image_continue).performClick();
        // With matching passwords, Continue opens the bridging page, which asks the system for the
        // device's network.
        Activity bridging = AppStart.next(wifi);

        // The system joins the device's access point the app asked for.
        AppStart.idle(1500);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Exactly one network callback must be registered; the loop below delivers onAvailable to
        // it.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        // The reported connection is switched to the device's access point before onAvailable
        // fires, so anything the app reads in that callback already shows Gateway_10404.
        phoneOn("Gateway_10404", "68:ec:62:a4:04:04");
        // Calling onAvailable by hand plays the system's part once the device network is up.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(7));
        }
        // Reaching the device and reading its details can take long, so the test polls up to 25000
        // ms for the connect layout to show.
        AppStart.waitUntil(25000, () -> bridging.findViewById(R.id.layout_connect).isShown());
        assertEquals("GW_10404", ((EditText) bridging.findViewById(R.id.device_name)).getText().toString());
        ((EditText) bridging.findViewById(R.id.gateway_setting_device_password)).setText("12345678");
        bridging.findViewById(R.id.image_continue).performClick();
        // Finishing is checked with no wait, so the save completes within the click.
        assertTrue(bridging.isFinishing());
        assertEquals("EBGW-000404-NEWAP", shadowOf(bridging).getResultIntent().getStringExtra("DID"));
        GatewayItem stored = new DBItem().getGatewayJsonParse(new EBEEDB(bridging).getGateway().get(0));
        assertEquals("GW_10404", stored.mName);
        // The stored MAC 68ec62a40404 is the access point's BSSID 68:ec:62:a4:04:04 without
        // colons.
        assertEquals("68ec62a40404", stored.mMac);
        // The DID must also come back through the Wi-Fi page's own result.
        AppStart.deliverResult(bridging, wifi);
        assertEquals("EBGW-000404-NEWAP", shadowOf(wifi).getResultIntent().getStringExtra("DID"));
    }

    /** Wi-Fi on but its name not given to the app (Android reports the unknown name, unquoted): the Wi-Fi page still opens. */
    @Test
    public void anUnknownNetworkNameStillOpensTheWifiPage() {
        phoneOn(null, "00:11:22:33:44:55");
        Activity list = GatewayAddNewDeviceTest.newDeviceList();
        GatewayAddNewDeviceTest.scanFinds(list);
        AppStart.idle(4000);
        GatewaySettingSteps.clickItem(list, R.id.list_device, 0);
        Activity wifi = AppStart.next(list);
        // The page must not close itself when the network name is unknown.
        assertFalse(wifi.isFinishing());
        assertEquals(WifiManager.UNKNOWN_SSID, ((EditText) wifi.findViewById(R.id.wifi)).getText().toString());
    }
}
