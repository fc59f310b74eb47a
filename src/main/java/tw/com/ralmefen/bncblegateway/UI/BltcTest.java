/*
 * Hosts a vertical brightness and colour temperature control in a plain Activity with no gateway
 * connection, and logs what it reports. onCreate binds the control to its layout and attaches two
 * listeners: one logs value changes, the other logs the bar down and up events. onResume sets both
 * values to 50 each time the screen comes back, after the listeners are already attached.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcTest extends Activity{
    private BrightnessAndColorTemperatureVertical brightnessAndColorTemperatureVertical;

    private LinearLayout subLayoutVertical;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_test);

        subLayoutVertical = findViewById(R.id.sub_brightness_and_temperature_land);
        brightnessAndColorTemperatureVertical = new BrightnessAndColorTemperatureVertical();
        // initView binds the control to the sub layout found above; onCreate runs before onResume,
        // so the view is bound before any value is set.
        brightnessAndColorTemperatureVertical.initView(subLayoutVertical);

        BrightnessAndColorTemperatureVertical.OnChangedListener brightnessAndColorTemperatureVerticalListener = new BrightnessAndColorTemperatureVertical.OnChangedListener() {
            @Override
            public void brightnessChanged(int brightness) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "vertical brightness=" + brightness);
            }

            @Override
            public void temperatureChanged(int temperature) {
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "vertical temperature=" + temperature);
            }

        };

        BrightnessAndColorTemperatureVertical.OnTouchEventListener brightnessAndColorTemperatureVerticalTouchEventListener = new BrightnessAndColorTemperatureVertical.OnTouchEventListener() {
            @Override
            public void Event(BrightnessAndColorTemperature.TouchEvent event) {
                // Each of the four handled events logs its own name; any other value logs nothing.
                switch (event){
                    case BRIGHTNESS_BAR_DOWN:
                        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "BRIGHTNESS_BAR_DOWN");
                        break;
                    case BRIGHTNESS_BAR_UP:
                        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "BRIGHTNESS_BAR_UP");
                        break;
                    case TEMPERATURE_BAR_DOWN:
                        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "TEMPERATURE_BAR_DOWN");
                        break;
                    case TEMPERATURE_BAR_UP:
                        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "TEMPERATURE_BAR_UP");
                        break;
                }
            }
        };
        // Both listeners are attached here in onCreate, before onResume sets the starting values.
        brightnessAndColorTemperatureVertical.setOnChangedListener(brightnessAndColorTemperatureVerticalListener);
        brightnessAndColorTemperatureVertical.setOnTouchEventListener(brightnessAndColorTemperatureVerticalTouchEventListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both values are reset to 50 on every resume, so values set before the activity was
        // paused do not carry over on screen.
        brightnessAndColorTemperatureVertical.setTemperature(50);
        brightnessAndColorTemperatureVertical.setBrightness(50);
    }
}
