package tw.com.ralmefen.bncblegateway.UI;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/** A remote control (type 12) with new firmware: key 2's lower half set to a group, saved to the gateway. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralRemoteTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void remoteKeyGroupReachesTheGateway() {
        PeripheralSteps.keyGroupReachesTheGateway("Remote", BltcRemoteControlSettingOptionNewActivity.class, R.id.remote_button2_down, 3);
    }
}
