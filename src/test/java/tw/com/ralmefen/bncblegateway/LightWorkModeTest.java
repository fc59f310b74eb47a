/*
 * Changes the work mode of light 20 from its edit menu. The test confirms the prompt, picks the
 * two-value mode on the adapter setting screen and saves with the left button. It expects a
 * nodeSetWMode command for dest 20 and a completion screen. Tapping the main title must then bring
 * a fresh node 20 whose wMode is 2.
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

import tw.com.ralmefen.bncblegateway.UI.BltcAdapterSettingActivity;
import tw.com.ralmefen.bncblegateway.UI.BltcPeripheralSettingCompletedActivity;

@RunWith(RobolectricTestRunner.class)
public class LightWorkModeTest {
    @Rule public StandIn standIn = new StandIn();

    /** An adapter's work mode is changed from brightness only to brightness and colour temperature. */
    @Test
    public void adapterWorkModeIsChanged() {
        MainActivity main = toLights();
        Activity edit = openEdit(main, 20);
        clickRow(edit, R.id.list_light_edit, edit.getString(R.string.light_triac_change_work_mode));
        // The work-mode row first asks for confirmation, and only then opens the adapter setting
        // screen.
        confirmDialog();
        Activity adapter = AppStart.next(edit);
        assertEquals(BltcAdapterSettingActivity.class, adapter.getClass());
        AppStart.idle(1000);
        long mark = logMark();
        adapter.findViewById(R.id.layout_double_mode).performClick();
        AppStart.idle(300);
        adapter.findViewById(R.id.two_button_bar_select_mode).findViewById(R.id.button_raduis_left).performClick();
        waitLog(mark, "'c':'nodeSetWMode','dest':20", 3000);
        AppStart.idle(1000);
        // The completion screen is the activity started after the save.
        assertEquals(BltcPeripheralSettingCompletedActivity.class, AppStart.next(adapter).getClass());
        // The current object is kept so that the wait below passes only once node 20 has been
        // replaced in the node list. A stale object that happens to hold wMode 2 does not count.
        tw.com.ralmefen.bncblegateway.model.NodeItem before = node(20);
        main.findViewById(R.id.main_title).performClick();
        AppStart.waitUntil(3000, () -> node(20) != before && node(20).wMode == 2);
    }
}
