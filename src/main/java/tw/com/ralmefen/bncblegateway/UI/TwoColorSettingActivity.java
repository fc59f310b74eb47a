package tw.com.ralmefen.bncblegateway.UI;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Light screen for lights with warm and cold white: brightness and colour temperature are shown.
 * Scenes, timer and edit stay as on the five-colour screen.
 */
public class TwoColorSettingActivity extends FiveColorSettingActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setColorPickerVisibility(View.GONE);
        super.setLayoutRadioRgbVisibility(View.GONE);
        // With the picker and RGB radios gone, the brightness block is centred vertically.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL, -1);//NOTE: -1 is RelativeLayout.TRUE
        relativeLayoutBrightnessAndColorTemperature.setLayoutParams(params);
    }
}
