/*
 * Adds, applies and deletes a scene on light 1's setting page, checking each step by the commands
 * in the log. The page is opened by a long press on the light. The test waits for the sceList
 * request before touching the scene icons, and an empty name must send no sceAdd. A named scene is
 * sent with sceAdd and loaded with sceLoad. It is then removed with sceDel, after which the
 * reported list must show slot 0 with an empty name.
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertFalse;
import static tw.com.ralmefen.bncblegateway.AppStart.logMark;
import static tw.com.ralmefen.bncblegateway.AppStart.logSince;
import static tw.com.ralmefen.bncblegateway.AppStart.waitLog;
import static tw.com.ralmefen.bncblegateway.LightSteps.*;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LightSceneTest {
    @Rule public StandIn standIn = new StandIn();

    /**
     * Performs the same steps as LightSteps.inputText: it finds the name dialog on screen, sets
     * the text, presses the positive button and idles so the click's work runs.
     */
    private static void nameScene(String name) {
        Dialog d = dialogWith(R.id.dialog_bltc_edit_text);
        ((EditText) d.findViewById(R.id.dialog_bltc_edit_text)).setText(name);
        d.findViewById(R.id.dialog_bltc_button_positive).performClick();
        AppStart.idle(500);
    }

    /** Add a scene (an empty name is refused first), apply it, then remove it. */
    @Test
    public void sceneIsAddedAppliedAndRemoved() {
        MainActivity main = toLights();
        long mark = logMark();
        Activity page = longPress(main, 1);
        // Opening the page makes the app ask the gateway for light 1's scenes. Waiting for that
        // request keeps the icon clicks below from running before the page has its data.
        waitLog(mark, "{'c':'sceList','dest':1}", 5000);
        AppStart.idle(500);

        page.findViewById(R.id.icon_scene_add).performClick();
        AppStart.idle(300);
        nameScene("");
        assertFalse(logSince(mark).contains("sceAdd"));

        page.findViewById(R.id.icon_scene_add).performClick();
        AppStart.idle(300);
        nameScene("Reading");
        // Naming alone sends nothing: the left button of the page's two-button bar must be pressed
        // before sceAdd appears.
        page.findViewById(R.id.light_setting_two_button_bar).findViewById(R.id.button_raduis_left).performClick();
        waitLog(mark, "'c':'sceAdd','dest':1", 5000);
        // Gives the added scene time to come back from the gateway before its icon is tapped.
        AppStart.idle(1500);

        page.findViewById(R.id.icon_scene_night).performClick();
        waitLog(mark, "{'c':'sceLoad','dest':1,'sce_id':1}", 3000);

        // A second mark, so the deletion waits ignore the sceAdd and sceLoad lines already logged.
        long del = logMark();
        page.findViewById(R.id.icon_scene_night).performLongClick();
        AppStart.idle(500);
        page.findViewById(R.id.light_setting_two_button_bar).findViewById(R.id.button_raduis_right).performClick();
        waitLog(del, "{'c':'sceDel','dest':1,'sce_id':1}", 3000);
        // Matches the gateway's JSON answer after the delete, with slot 0 and an empty name at the
        // start of its data.
        waitLog(del, "\"sce_id\":0,\"d\":[[0,\"\"", 3000);
    }
}
