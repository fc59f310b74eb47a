package tw.com.ralmefen.bncblegateway.UI;

import android.os.Bundle;
import android.view.View;

import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Light screen for five-channel lights (type 27, and the RGBTW button of the all-lights page):
 * one slider each for red, green, blue, warm and cold white, plus brightness. Scenes, timer and
 * edit stay as on the five-colour screen.
 */
public class FiveControlSettingActivity extends FiveColorSettingActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // showFiveControl has to run before the first node notification, which uses the
        // five-channel runnables it creates.
        super.setColorTemperatureVisibility(View.GONE);
        super.setBrightnessAndColorTemperatureVisibility(View.GONE);
        super.setColorPickerVisibility(View.GONE);
        super.setLayoutRadioRgbVisibility(View.GONE);
        showFiveControl();
        ShowMessenge.DbgLog(getClass().getSimpleName(), "five control setting: " + meshId);
        // This screen is what the RGBTW button opens, so the button is not offered here again.
        super.hideBtnRGBTW();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // nodeItem is (re)loaded by super.onResume, so the sliders are set from it afterwards.
        if (nodeItem != null)
            changeRGBTWValue();
    }
}
