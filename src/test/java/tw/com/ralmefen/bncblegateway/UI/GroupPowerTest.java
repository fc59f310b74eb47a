/*
 * Creates a group of two lights and waits until the gateway marks the group on. A tap on its tile
 * in the group list must send nodeSetPOW with 0 to group 1001. Both member lights, looked up by
 * name, must then read off within three seconds.
 */
package tw.com.ralmefen.bncblegateway.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tw.com.ralmefen.bncblegateway.AppStart;
import tw.com.ralmefen.bncblegateway.LightSteps;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;
import tw.com.ralmefen.bncblegateway.model.GroupItem;

/** The group list and a group's power. */
@RunWith(RobolectricTestRunner.class)
public class GroupPowerTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void tapOnAGroupSwitchesItsLightsOff() {
        Activity groups = GroupSteps.toGroups();
        GroupSteps.createGroup(groups, "Colour bulb", "Single lamp");
        // The group must read on before the tap, so that a 0 command is the expected result of
        // that tap.
        AppStart.waitUntil(3000, () -> LightSteps.gateway().socketConnect.GROUPS.get(0).isPowerOn);
        long mark = AppStart.logMark();
        AppStart.tile(groups, R.id.list_group, "Group 1").performClick();
        GroupSteps.waitForCommand(mark, "{'c':'nodeSetPOW','dest':1001,'d':0}");
        AppStart.waitUntil(3000, () -> !LightSteps.gateway().socketConnect.getNodeByName("Colour bulb").isPowerOn
                && !LightSteps.gateway().socketConnect.getNodeByName("Single lamp").isPowerOn);
    }
}
