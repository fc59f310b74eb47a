/*
 * Renames light 1 through its edit menu and checks the result only through the log. The empty name
 * comes first: no nodeSet command may be logged for it, and its message dialog must be dismissed.
 * The real name must then be sent as nodeSet for dest 1. After the main title is tapped, the node
 * list coming back must carry the new name against node 1, which shows the gateway stored it.
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static tw.com.ralmefen.bncblegateway.AppStart.logMark;
import static tw.com.ralmefen.bncblegateway.AppStart.logSince;
import static tw.com.ralmefen.bncblegateway.AppStart.waitLog;
import static tw.com.ralmefen.bncblegateway.LightSteps.*;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.UI.BltcLightEditActivity;

@RunWith(RobolectricTestRunner.class)
public class LightRenameTest {
    /**
     * Starts a gateway process for this test and stops it afterwards, so each test begins from the
     * same set of gateways.
     */
    @Rule public StandIn standIn = new StandIn();

    /** A light is renamed from its edit menu; an empty name is refused first. */
    @Test
    public void lightIsRenamed() {
        MainActivity main = toLights();
        Activity edit = openEdit(main, 1);
        assertEquals(BltcLightEditActivity.class, edit.getClass());
        // Taken before the first rename, so the absence check and both waits see only log lines
        // written from here on.
        long mark = logMark();
        clickRow(edit, R.id.list_light_edit, edit.getString(R.string.light_edit_rename));
        inputText("");
        // The trailing quote makes this match the command key as logged, as in the nodeSet line
        // awaited below.
        assertFalse(logSince(mark).contains("nodeSet'"));
        // The refused name leaves a message dialog on screen, which must be closed before the
        // rename row can be tapped again.
        confirmDialog();
        clickRow(edit, R.id.list_light_edit, edit.getString(R.string.light_edit_rename));
        inputText("Desk lamp");
        waitLog(mark, "{'c':'nodeSet','dest':1,'n':'Desk lamp'}", 3000);
        main.findViewById(R.id.main_title).performClick();
        // The escaped double quotes match the JSON the gateway sends back, not the single-quoted
        // command that was sent.
        waitLog(mark, "[1,\"Desk lamp\",", 3000);
    }
}
