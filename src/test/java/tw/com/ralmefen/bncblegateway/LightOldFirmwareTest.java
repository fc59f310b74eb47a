/*
 * Starts the light grid for the gateway named by the string passed to toLights. It expects the
 * update-firmware prompt, confirms it and checks that the gateway version page opens with POSITION
 * 0.
 */
package tw.com.ralmefen.bncblegateway;

import static org.junit.Assert.assertEquals;
import static tw.com.ralmefen.bncblegateway.LightSteps.*;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.UI.BltcGatewayVersionActivity;

@RunWith(RobolectricTestRunner.class)
public class LightOldFirmwareTest {
    @Rule public StandIn standIn = new StandIn();

    /** A gateway whose firmware is too old for the light grid prompts for its update page. */
    @Test
    public void oldGatewayFirmwarePromptsForTheUpdate() {
        MainActivity main = toLights("EBGW-000505-OLDFW");
        Dialog prompt = dialogWith(R.id.dialog_bltc_message);
        assertEquals(main.getString(R.string.ebee_alert_update_fw),
                ((TextView) prompt.findViewById(R.id.dialog_bltc_message)).getText().toString());
        // Only the positive button leads on to the version page; the short idle lets the started
        // activity be recorded before it is fetched.
        prompt.findViewById(R.id.dialog_bltc_button_positive).performClick();
        AppStart.idle(300);
        Activity version = AppStart.next(main);
        assertEquals(BltcGatewayVersionActivity.class, version.getClass());
        // The -1 default means a missing POSITION extra fails this check instead of passing as 0.
        assertEquals(0, version.getIntent().getIntExtra("POSITION", -1));
    }
}
