package tw.com.ralmefen.bncblegateway.UI;

import android.os.Bundle;
import android.view.View;

/**
 * Light screen for RGB lights without white: colour and brightness are shown. Scenes, timer and
 * edit stay as on the five-colour screen.
 */
public class ThreeColorSettingActivity extends FiveColorSettingActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setColorTemperatureVisibility(View.GONE);
        super.setWhiteVisibility(View.INVISIBLE);
    }
}
