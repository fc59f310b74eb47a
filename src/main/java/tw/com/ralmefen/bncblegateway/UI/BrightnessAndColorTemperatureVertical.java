/*
 * Wraps a vertical brightness bar and a vertical color-temperature bar found in a given layout,
 * and reports their values to an OnChangedListener. The seek-bar change listeners only record the
 * latest progress in brightnessProgress and temperatureProgress. onTouch does the reporting:
 * pressing a bar starts a Timer that reports the stored value at once and then every 500 ms, and
 * releasing it cancels the timer, reports once more and tells the OnTouchEventListener. initView
 * must run before any other method that uses the bars. setBrightness and setTemperature move the
 * bars from outside without calling the listener.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;
import tw.com.ralmefen.bncblegateway.model.VerticalSeekBar;

public class BrightnessAndColorTemperatureVertical implements View.OnTouchListener {
	public interface OnChangedListener{
		void brightnessChanged(int progress);
		void temperatureChanged(int progress);
	}
	private VerticalSeekBar seekBarBrightness;
	private VerticalSeekBar seekBarTemperature;
	private Context context;
	private OnChangedListener mListener;
	private OnTouchEventListener mEventListener;
	private int brightness;
	int brightnessMax;
	int brightnessMini;
	/**
	 * Written by setBrightness and the change listeners below, and read by the timer thread.
	 */
	private int brightnessProgress = 0;
	private Timer senderTimer = null;
	private View subLayout;
	private int temperature;
	private int temperatureProgress = 0;
	private Timer brSenderTimer = null;
	/**
	 * Finds both bars by id in the given layout. It makes this object their touch listener and the
	 * two anonymous listeners below their change listeners. The bar fields stay null until this
	 * runs, so the setters, setVisibility, setEditable and the getters depend on it.
	 */
	public void initView(LinearLayout view){
		subLayout = view;
		context = view.getContext();
		seekBarBrightness = (VerticalSeekBar) view.findViewById(R.id.seek_bar_brightness);
		seekBarBrightness.setOnSeekBarChangeListener(brBarChangeListener);
		seekBarBrightness.setThumbOffset(0);
		seekBarBrightness.setOnTouchListener(this);
		seekBarTemperature = (VerticalSeekBar) view.findViewById(R.id.seek_bar_color_temperature);
		seekBarTemperature.setOnSeekBarChangeListener(ctBarChangeListener);
		seekBarTemperature.setThumbOffset(0);
		seekBarTemperature.setOnTouchListener(this);
	}
	public void setOnChangedListener(OnChangedListener listener){
		mListener = listener;
	}
	/**
	 * Called from onTouch on the UI thread and from the TimerTask on the Timer's own thread, so
	 * the listener may be called on either thread.
	 */
	private void brightnessChanged(int progress){
		brightness = progress;
		if (mListener != null){
			mListener.brightnessChanged(progress);
		}
	}
	private void temperatureChanged(int progress){
		temperature = progress;
		if (mListener != null){
			mListener.temperatureChanged(progress);
		}
	}
	/**
	 * Stores the value without clamping, as both the reported brightness and the value a held
	 * bar's timer sends next.
	 */
	public void setBrightness(int progress){
		this.brightness = brightnessProgress = progress;
		seekBarBrightness.setProgressAndThumb(progress);
	}
	/**
	 * Clamps to 0..100 before storing, so 130 becomes 100 and -5 becomes 0.
	 */
	public void setTemperature(int progress){
		if (progress > 100){
			progress = 100;
		}
		if (progress < 0){
			progress = 0;
		}
		this.temperature = temperatureProgress = progress;
		seekBarTemperature.setProgressAndThumb(progress);
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:
				// While a bar is held, its current value is resent every 500 ms
				switch (v.getId()){
					case R.id.seek_bar_brightness:
						// Cancelling any timer that is still running means repeated presses never
						// leave two timers sending for the same bar.
						if (brSenderTimer != null){
							brSenderTimer.cancel();
							brSenderTimer = null;
						}
						brSenderTimer = new Timer();
						brSenderTimer.scheduleAtFixedRate(new TimerTask() {
							@Override
							public void run() {
								brightnessChanged(brightnessProgress);
							}
						}, 0, 500);
						if (mEventListener != null){
							mEventListener.Event(BrightnessAndColorTemperature.TouchEvent.BRIGHTNESS_BAR_DOWN);
						}
						break;
					case R.id.seek_bar_color_temperature:
						if (senderTimer != null){
							senderTimer.cancel();
							senderTimer = null;
						}
						senderTimer = new Timer();
						senderTimer.scheduleAtFixedRate(new TimerTask() {
							@Override
							public void run() {
								temperatureChanged(temperatureProgress);
							}
						}, 0, 500);
						if (mEventListener != null){
							mEventListener.Event(BrightnessAndColorTemperature.TouchEvent.TEMPERATURE_BAR_DOWN);
						}
						break;
				}
				break;
			// On release the timer is stopped before the final report, so nothing is sent after
			// the value from the moment the finger lifts.
			case MotionEvent.ACTION_UP:
				switch (v.getId()){
					case R.id.seek_bar_brightness:
						if (brSenderTimer != null){
							brSenderTimer.cancel();
							brSenderTimer = null;
						}
						ShowMessenge.DbgLog(getClass().getSimpleName(), "br stopTracking brightness: " + brightnessProgress);
						brightnessChanged(brightnessProgress);
						if (mEventListener != null){
							mEventListener.Event(BrightnessAndColorTemperature.TouchEvent.BRIGHTNESS_BAR_UP);
						}
						break;
					case R.id.seek_bar_color_temperature:
						if (senderTimer != null){
							senderTimer.cancel();
							senderTimer = null;
						}
						ShowMessenge.DbgLog(getClass().getSimpleName(), "ct stopTracking temperature: " + temperature);
						temperatureChanged(temperatureProgress);
						if (mEventListener != null){
							mEventListener.Event(BrightnessAndColorTemperature.TouchEvent.TEMPERATURE_BAR_UP);
						}
						break;
				}
			default:
				break;
		}
		// Returning false leaves the touch unconsumed, so the seek bar still handles it, moves its
		// thumb and calls the change listeners that update the stored progress.
		return false;
	}

	public interface OnTouchEventListener{
		void Event(BrightnessAndColorTemperature.TouchEvent eventState);
	}

	public void setOnTouchEventListener(OnTouchEventListener listener){
		mEventListener = listener;
	}

	/**
	 * Keeps temperatureProgress equal to the bar's progress, with negative values raised to 0. It
	 * never reports; reporting is left to onTouch and its timer.
	 */
	private VerticalSeekBar.OnSeekBarChangeListener ctBarChangeListener = new VerticalSeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
			// Only user moves change the value the timer sends here. setBrightness and
			// setTemperature set it themselves.
			if (fromUser){
				onValueChange(seekBar, seekBar.getProgress(), true);
			}
		}

		@Override
		public void onStartTrackingTouch(VerticalSeekBar seekBar) {
			int progress = seekBar.getProgress();
			if (progress < 0){
				progress = 0;
			}
			temperatureProgress = progress;
		}

		@Override
		public void onStopTrackingTouch(VerticalSeekBar seekBar) {
			int progress = seekBar.getProgress();
			if (progress < 0){
				progress = 0;
			}
			temperatureProgress = progress;
		}

		private void onValueChange(View view, int progress, boolean fromUser){
			if (progress < 0){
				progress = 0;
			}
			temperatureProgress = progress;
		}
	};

	/**
	 * Does the same for brightnessProgress as the temperature listener above does for temperature.
	 */
	private VerticalSeekBar.OnSeekBarChangeListener brBarChangeListener = new VerticalSeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser){
				onValueChange(seekBar, seekBar.getProgress(), true);
			}
		}

		@Override
		public void onStartTrackingTouch(VerticalSeekBar seekBar) {
			int progress = seekBar.getProgress();
			if (progress < 0){
				progress = 0;
			}
			brightnessProgress = progress;
		}

		@Override
		public void onStopTrackingTouch(VerticalSeekBar seekBar) {
			int progress = seekBar.getProgress();
			if (progress < 0){
				progress = 0;
			}
			brightnessProgress = progress;
		}

		private void onValueChange(View view, int progress, boolean fromUser){
			if (progress < 0){
				progress = 0;
			}
			brightnessProgress = progress;
		}
	};

	public void setVisibility(int visibility){
		subLayout.setVisibility(visibility);
		seekBarBrightness.setVisibility(visibility);
		seekBarTemperature.setVisibility(visibility);
	}
	public void setCtVisibility(int visibility){
		seekBarTemperature.setVisibility(visibility);
	}

	public void setEditable(boolean editable){
		seekBarBrightness.setEnabled(editable);
		seekBarTemperature.setEnabled(editable);
	}

	public void setBrightnessBubbleOff(){
	}

	/**
	 * Reads the bar rather than the stored fields, so it returns the thumb's current position even
	 * if that position has not been reported yet.
	 */
	public int getBrightness() {
		return seekBarBrightness.getProgress();
	}

	public int getCT() {
		return seekBarTemperature.getProgress();
	}
}
