package tw.com.ralmefen.bncblegateway.UI;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Light screen for lights with one channel: only brightness is shown. Scenes, timer and edit stay
 * as on the five-colour screen.
 */
public class SingleColorSettingActivity extends FiveColorSettingActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setColorPickerVisibility(View.GONE);
        super.setLayoutRadioRgbVisibility(View.GONE);
        super.setColorTemperatureVisibility(View.GONE);
        // With the picker and RGB radios gone, the brightness block is centred vertically.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL, -1);//NOTE: -1 is RelativeLayout.TRUE
        relativeLayoutBrightnessAndColorTemperature.setLayoutParams(params);
    }
}
