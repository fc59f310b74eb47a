package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.StandIn;
import tw.com.ralmefen.bncblegateway.Util.PhoneDataHelper;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

/**
 * Home lists the stored gateway and connects it at once (BltcConnectP2P over the P2P
 * tunnel): its ports are opened, SocketConnect reads its lights and WebAPIDigest its info,
 * config and Wi-Fi status, the phone's id going to the gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeConnectTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void storedGatewayIsListedAndConnectedThroughTheTunnel() {
        long mark = AppStart.logMark();
        Activity home = HomeSteps.homeWith(HomeSteps.LAN);
        GatewayItem gateway = AppStart.gateway(HomeSteps.LAN);
        assertTrue(AppStart.screenText(home).contains("GW_10101"));
        assertEquals(2, gateway.mP2PConnect);
        assertTrue(gateway.mSendPort > 0 && gateway.mListenerPort > 0 && gateway.mLocalPort > 0);
        AppStart.waitUntil(5000, () -> gateway.socketConnect.NODES != null && gateway.socketConnect.NODES.size() > 10
                && gateway.mWifiStatus == 1 && gateway.mTip_Voice == 1);
        AppStart.waitLog(mark, "\"m_uuid\":\"" + PhoneDataHelper.getInstance().mPhoneInfo.mUUID + "\"", 1000);
        assertEquals(1, gateway.mPower);
    }
}
