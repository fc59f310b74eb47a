/*
 * Opens the settings of BLE gateway EBGW-000101-LBNVX and checks the header text and the three-row
 * list. It then checks that row 2 opens the instructions page with its gateway text visible.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/** A BLE gateway's settings from its Home row, and its instructions page. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySettingJobsTest {
    @Rule public StandIn standIn = new StandIn();

    @Test
    public void settingsListTheGatewayRowsAndOpenTheInstructions() {
        Activity setting = GatewaySettingSteps.settings("EBGW-000101-LBNVX");
        String text = AppStart.screenText(setting);
        // The screen text must hold the name and the password joined by a bar.
        assertTrue(text, text.contains("GW_10101 | gwpass01"));
        ListView list = setting.findViewById(R.id.gateway_setting_list);
        // With three rows, index 2 is the last one, which opens the instructions page.
        assertEquals(3, list.getAdapter().getCount());
        GatewaySettingSteps.clickItem(setting, R.id.gateway_setting_list, 2);
        Activity instructions = AppStart.next(setting);
        assertTrue(instructions instanceof BltcGatewayInstructionsActivity);
        assertTrue(instructions.findViewById(R.id.text_instructions_gateway).isShown());
    }
}
