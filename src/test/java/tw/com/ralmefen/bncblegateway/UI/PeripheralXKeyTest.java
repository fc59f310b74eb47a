package tw.com.ralmefen.bncblegateway.UI;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.StandIn;

/** An X-Key button (type 28): key 3's upper half set to a group, saved to the gateway. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralXKeyTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void xKeyGroupReachesTheGateway() {
        PeripheralSteps.keyGroupReachesTheGateway("X-key", BltcXKeySettingOptionActivity.class, R.id.imageButton3Upper, 5);
    }
}
