/*
 * Runs the add-device screens from a fresh Home, using the LAN gateway's password. Afterwards
 * exactly one gateway must be listed with the expected device id, its socket must open within 30
 * s, its name must show on screen, and one row must be stored in the database.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.Database.EBEEDB;
import tw.com.ralmefen.bncblegateway.StandIn;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

/** Home's add button opens the add-device screens; a gateway added there comes back to Home, connected. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void addLanGatewayThroughTheAddScreensListsConnectsAndStoresIt() {
        // addLanGateway returns the Home activity that the flow ends on, and the later screen and
        // database checks use it.
        Activity home = AppStart.addLanGateway(AppStart.toHome(false), "gwpass01");
        assertEquals(1, BltcHomeActivity.mGatewayItems.size());
        GatewayItem gateway = BltcHomeActivity.mGatewayItems.get(0);
        assertEquals("EBGW-000101-LBNVX", gateway.mDID);
        // The long wait covers the connection made after adding; mSocket turning true is taken as
        // the connected state.
        AppStart.waitUntil(30000, () -> gateway.mSocket);
        assertTrue(AppStart.screenText(home).contains("GW_10101"));
        assertEquals(1, new EBEEDB(home).getGateway().size());
    }
}
