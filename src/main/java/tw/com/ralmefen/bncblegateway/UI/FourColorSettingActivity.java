package tw.com.ralmefen.bncblegateway.UI;

import android.os.Bundle;
import android.view.View;

/**
 * Light screen for RGBW lights: colour, white and brightness are shown, colour temperature is not.
 * Scenes, timer and edit stay as on the five-colour screen.
 */
public class FourColorSettingActivity extends FiveColorSettingActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setColorTemperatureVisibility(View.GONE);
    }
}
