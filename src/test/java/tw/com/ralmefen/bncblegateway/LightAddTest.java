/*
 * Drives the add-light flow. It enables the shadow adapter and opens the new-light list from the
 * grid. It gives discovery time to fill the list, ticks two rows and confirms. Then it checks the
 * gateway's pairAdd reply, that the page finishes, and that the new bulb is in the gateway's node
 * list. The mark is taken before the add icon is clicked, so both the pairStart and the pairAdd
 * waits see commands sent by this flow.
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.ralmefen.bncblegateway.AppStart.logMark;
import static tw.com.ralmefen.bncblegateway.AppStart.waitLog;
import static tw.com.ralmefen.bncblegateway.LightSteps.*;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.Bluetooth.TelinkLightService;
import tw.com.ralmefen.bncblegateway.UI.BltcNewLightSelectActivity;

@RunWith(RobolectricTestRunner.class)
public class LightAddTest {
    @Rule public StandIn standIn = new StandIn();

    /** New lights the gateway finds in pair mode (and the BLE scan sees) are added to the mesh. */
    @Test
    public void newLightsAreAdded() {
        MainActivity main = toLights();
        Robolectric.setupService(TelinkLightService.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        long mark = logMark();
        main.findViewById(R.id.image_add_new_light).performClick();
        Activity add = AppStart.next(main);
        assertEquals(BltcNewLightSelectActivity.class, add.getClass());
        waitLog(mark, "'c':'pairStart'", 3000);
        // The fixed idle gives the gateway's pair-mode results and the scan time to fill the list
        // before its rows are touched.
        AppStart.idle(8000);
        ListView list = add.findViewById(R.id.list_new_device);
        // A ListView has no child views until it is laid out, so the list gets a 1080x1920 layout
        // before getChildAt. Rows 1 and 2 are ticked, and the pairAdd line must carry exactly
        // those two ids in that order.
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(1).findViewById(R.id.check_box_new_light).performClick();
        list.getChildAt(2).findViewById(R.id.check_box_new_light).performClick();
        AppStart.idle(500);
        add.findViewById(R.id.button_confirm).performClick();
        waitLog(mark, "{'c':'pairAdd','d':['a4c1380000a1','a4c1380000a2']} -> {\"err\":0,", 3000);
        AppStart.waitUntil(8000, add::isFinishing);
        // The added bulb is checked in the gateway's NODES by name, not on screen, so it must have
        // reached the node list itself.
        AppStart.waitUntil(3000, () -> gateway().socketConnect.NODES.stream().anyMatch(n -> n.nodeName.equals("New colour bulb")));
    }
}
