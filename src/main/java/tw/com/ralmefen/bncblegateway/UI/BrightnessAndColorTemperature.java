/*
 * Drives a brightness bar and a colour-temperature bar inside one layout and reports their values
 * to an OnChangedListener, plus press and release events to an OnTouchEventListener. Brightness is
 * forwarded whenever the bar reports it. Temperature is held in temperatureProgress while dragging
 * and sent by a timer every 500 ms, then once more on release. initView must run before the other
 * methods, since they use the bars and layout it looks up.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.Timer;
import java.util.TimerTask;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
  * <p>Description:亮度控制</p>
 */
public class BrightnessAndColorTemperature implements View.OnTouchListener {
    // declare
    public enum TouchEvent {
        BRIGHTNESS_BAR_UP,
        BRIGHTNESS_BAR_DOWN,
        TEMPERATURE_BAR_UP,
        TEMPERATURE_BAR_DOWN
    }


    private Context context;
    private BrightnessBar seekBarBrightness;
    private BubbleChatSeekBar seekBarTemperature;
    private View subLayout;
    // initial
    private int brightnessProgress = 0;
    /**
     * Exists only between the start and stop of a temperature drag, and at most one runs at a
     * time.
     */
    private Timer senderTimer = null;
    /**
     * Latest temperature from the user's drag or from setTemperature; both the timer and the
     * release send this value.
     */
    private int temperatureProgress = 0;
    private Timer brSenderTimer = null;
    int brightnessMax;
    int brightnessMini;
    
    // callback
    private OnChangedListener mListener;
    private OnTouchEventListener mEventListener;
    /**
     * brightness and temperature cache the last value reported or set, and stay 0 until either
     * happens, which is what the getters return.
     */
    private int brightness;
    private int temperature;

    public interface OnChangedListener{
        void brightnessChanged(int value);
        void temperatureChanged(int value);
    }

    public interface OnTouchEventListener {
        void Event(TouchEvent touchEvent);
    }

    /**
     * The view must contain both bars; touches on them are reported through onTouch, which still
     * lets the bars handle the drag.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void initView(LinearLayout view) {
        subLayout=view;
        context = view.getContext();
        //亮度調節bar
        seekBarBrightness = view.findViewById(R.id.seek_bar_brightness);

        seekBarBrightness.setOnBrightnessChangedListener(onBrightnessChangedListener);
        seekBarBrightness.setThumbOffset(0);
        seekBarBrightness.setOnTouchListener(this);

        //調色溫bar
        seekBarTemperature = view.findViewById(R.id.seek_bar_color_temperature);
        seekBarTemperature.setOnSeekBarChangeListener( barChangeListener );
        seekBarTemperature.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOff);
        seekBarTemperature.setThumbOffset(0);
        seekBarTemperature.setOnTouchListener(this);

    }

    public void setOnChangedListener(OnChangedListener listener) {
        mListener = listener;
    }

    /**
     * Updates the cache even when no listener is set, so getBrightness stays current.
     */
    private void brightnessChanged(int value) {
        brightness=value;
        if (mListener != null) {
                mListener.brightnessChanged(value);
        }
    }

    /**
     * Also called from the Timer thread during a drag, so the listener may run off the UI thread.
     */
    private void temperatureChanged(int value) {
        temperature=value;
        if (mListener != null ) {
            mListener.temperatureChanged(value);
        }
    }

    public void setBrightnessMini(int mini) {
        seekBarBrightness.setBrightnessMini(mini);
    }

    /**
     * No clamping here, unlike setTemperature; the value goes to the bar as given.
     */
    public void setBrightness(int value) {
        brightness=value;
        seekBarBrightness.setBrightness(value);
    }

    public void setTemperature(int value) {
        // Clamps to 0 to 100, so 130 becomes 100 and -5 becomes 0, and stores the result in both
        // fields, so a timer send made before the thumb moves carries it.
        if (value>100) value=100;
        if (value<0) value=0;
        temperature=temperatureProgress=value;
        // A programmatic setProgress arrives with fromUser false, so it does not reach the listener.
        seekBarTemperature.setProgress(value);
    }


     private SeekBar.OnSeekBarChangeListener barChangeListener = new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
             // Only user moves update temperatureProgress; nothing is sent here, because the timer
             // and the release do the sending.
             if (fromUser) {
                onValueChange(seekBar, seekBar.getProgress(), true);
             }
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
             // 開始
             if (senderTimer != null) {
                 senderTimer.cancel();
                 senderTimer = null;
             }
             // A delay of 0 makes the first send happen at once, and the same value repeats every
             // 500 ms while the thumb rests.
             senderTimer = new Timer();
             senderTimer.scheduleAtFixedRate(new TimerTask() {
                 @Override
                 public void run() {
                     temperatureChanged(temperatureProgress);
                 }
             }, 0, 500); // 每500ms送出一次
         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
             // 結束
             if (senderTimer != null) {
                 senderTimer.cancel();
                 senderTimer = null;
             }
             // Sends the final value once the timer has stopped, so the last position reaches the
             // listener even if it fell between ticks.
             temperatureChanged(temperatureProgress);
         }

         private void onValueChange(View view,int values, boolean fromUser) {
             // 色溫調整
             temperatureProgress = values;
         }
     };

    private BrightnessBar.OnBrightnessChangedListener onBrightnessChangedListener = new BrightnessBar.OnBrightnessChangedListener() {
        @Override
        public void onBrightnessChanged(int value) {
            brightnessChanged(value );
        }
    };

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only press and release produce events; move and other actions fall through without one.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ShowMessenge.DbgLog(getClass().getSimpleName(), "Down");
                switch (view.getId()) {
                    case R.id.seek_bar_brightness:
                        if (mEventListener != null) {
                            mEventListener.Event(TouchEvent.BRIGHTNESS_BAR_DOWN);
                        }
                        break;
                    case R.id.seek_bar_color_temperature:
                        if (mEventListener != null) {
                            mEventListener.Event(TouchEvent.TEMPERATURE_BAR_DOWN);
                        }
                        break;
                }
                break;
            case MotionEvent.ACTION_UP:
                ShowMessenge.DbgLog(getClass().getSimpleName(), "Up");
                switch (view.getId()) {
                    case R.id.seek_bar_brightness:
                        if (mEventListener != null) {
                            mEventListener.Event(TouchEvent.BRIGHTNESS_BAR_UP);
                        }
                        break;
                    case R.id.seek_bar_color_temperature:
                        if (mEventListener != null) {
                            mEventListener.Event(TouchEvent.TEMPERATURE_BAR_UP);
                        }
                        break;
                }
                break;
        }
        // Returning false leaves the touch unconsumed, so the bar still moves its thumb.
        return false;
    }


    public void setOnTouchEventListener(OnTouchEventListener listener) {
        mEventListener = listener;
    }
    public void setEditable(boolean edit){
        seekBarBrightness.setEnabled(edit);
        seekBarTemperature.setEnabled(edit);
    }

    /**
     * Hides or shows the container and both bars together; setCtVisibility can afterwards override
     * the temperature bar alone.
     */
    public void setVisibility(int vis) {
        subLayout.setVisibility(vis);
        seekBarBrightness.setVisibility(vis);
        seekBarTemperature.setVisibility(vis);
    }

    /**
     * Affects only the temperature bar, so a later setVisibility call resets it to the shared
     * value.
     */
    public void setCtVisibility(int vis) {
        seekBarTemperature.setVisibility(vis);
    }

    public int getBrightness() {
        return brightness;
    }

    public int getCT() {
        return temperature;
    }

    public void setBrightnessBubbleOff() {
        seekBarBrightness.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOff);
    }
}
