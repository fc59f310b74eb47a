/*
 * Long-presses mesh id 10 to open its edit page and picks the delete row. It confirms two dialogs
 * and then checks the kickout command sent to the gateway. It also checks the return to
 * MainActivity and that no node with meshId 10 remains in the gateway's list. The first
 * confirmation comes before the kickout wait and the second after the gateway's reply, so the
 * order of the two confirmDialog calls matters.
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static tw.com.ralmefen.bncblegateway.AppStart.logMark;
import static tw.com.ralmefen.bncblegateway.AppStart.waitLog;
import static tw.com.ralmefen.bncblegateway.LightSteps.*;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.UI.BltcLightEditActivity;

@RunWith(RobolectricTestRunner.class)
public class LightRemoveTest {
    @Rule public StandIn standIn = new StandIn();

    /** A repeater is removed from its edit menu; the gateway drops it and the app returns to the grid. */
    @Test
    public void lightIsRemoved() {
        MainActivity main = toLights();
        Activity edit = longPress(main, 10);
        assertEquals(BltcLightEditActivity.class, edit.getClass());
        AppStart.idle(1000);
        // The mark is taken before the delete row is clicked, so the kickout wait matches only
        // what this removal sends.
        long mark = logMark();
        clickRow(edit, R.id.list_light_edit, edit.getString(R.string.light_repeater_edit_delete));
        confirmDialog();
        waitLog(mark, "{'c':'kickout','force':1,'d':[10]}", 3000);
        // The idle gives the second dialog time to appear after the gateway answers; confirming it
        // is what leads back to the grid.
        AppStart.idle(1000);
        confirmDialog();
        Activity back = AppStart.next(edit);
        assertEquals(MainActivity.class, back.getClass());
        // The removal is checked by meshId in NODES, so the test does not depend on the light's
        // name or on the grid's view.
        AppStart.waitUntil(3000, () -> gateway().socketConnect.NODES.stream().noneMatch(n -> n.meshId == 10));
    }
}
