/*
 * Extends the bubble seek bar with a bubble that is always shown. It maps the bar's progress range
 * 0..getMax() onto a brightness range of brightnessMini..brightnessMax, which is 4..100 unless
 * setBrightnessMini changes the lower end. Moving the bar only updates the volatile brightness
 * field. A Timer started when tracking begins reports that value at once and every 500 ms, and one
 * last report is made when tracking stops. setBrightness works the other way: it converts a
 * brightness to bar progress and posts the bar and bubble update to the Handler.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import java.util.Timer;
import java.util.TimerTask;

import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BrightnessBar extends BubbleChatSeekBar {
	public interface OnBrightnessChangedListener{
		void onBrightnessChanged(int brightness);
	}
	private OnBrightnessChangedListener mOnBrightnessChangedListener;
	private volatile int brightness;
	private int brightnessMini = 4;
	private int brightnessMax = 100;
	private Timer senderTimer = null;
	private Handler handler = new Handler();
	public void setOnBrightnessChangedListener(OnBrightnessChangedListener listener){
		mOnBrightnessChangedListener = listener;
	}

	public BrightnessBar(Context context) {
		super(context);
		init(context);
	}

	public BrightnessBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BrightnessBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	private void init(Context context){
		setDisplayMode(BubbleChatDisplayMode.AlwaysOn);
		// BubbleChatSeekBar overrides setOnSeekBarChangeListener to store the listener it forwards
		// to after moving the bubble, and calling super reaches that override. So this listener
		// gets every event after the bubble has been handled.
		super.setOnSeekBarChangeListener(onSeekBarChangeListener);
	}
	public void setBrightnessMini(int min){
		brightnessMini = min;
	}
	/**
	 * Clamps, then scales linearly and truncates. With a range of 4..100 and getMax() of 100, a
	 * brightness of 52 gives 48/96 = 0.5, which is progress 50. A brightness of 2 is raised to 4
	 * and gives progress 0.
	 */
	private int brightnessToProgress(int br){
		if (br < brightnessMini){
			br = brightnessMini;
		}
		if (br > brightnessMax){
			br = brightnessMax;
		}
		int brSpace = brightnessMax - brightnessMini;
		int brDiff = br - brightnessMini;
		double percent = (double) brDiff / (double) brSpace;
		return (int) ((double) getMax() * percent);
	}
	/**
	 * This is the inverse mapping, and the added 0.5 rounds to the nearest value. With a range of
	 * 4..100 and a max of 100, progress 50 gives 0.5*96 + 4.5 = 52.5, which becomes 52. Progress 0
	 * gives 4 and progress 100 gives 100.
	 */
	private int progressToBrightness(int progress){
		int progressMax = getMax();
		if (progress < 0){
			progress = 0;
		}
		if (progress > progressMax){
			progress = progressMax;
		}
		double percent = (double) progress / (double) progressMax;
		int brSpace = brightnessMax - brightnessMini;
		return (int) (percent * brSpace + (brightnessMini + 0.5));
	}
	public void setBrightness(int progress){
		int barProgress = brightnessToProgress(progress);
		// The touch timer sends this at once: the brightness the bar shows, within its range.
		brightness = Math.max(brightnessMini, Math.min(progress, brightnessMax));
		// The Handler is bound to the thread that built the view, so callers on any thread can set
		// the bar through it.
		handler.post(() -> {
			setProgress(barProgress);
			setBubbleText(progress + "%");
		});
	}
	/**
	 * Runs on the Timer thread while tracking, so the listener is called off the UI thread. The
	 * bubble text is posted back through the Handler, and it is updated only when a listener is
	 * set.
	 */
	private void brightnessChanged(int progress){
		brightness = progress;
		if (mOnBrightnessChangedListener != null){
			mOnBrightnessChangedListener.onBrightnessChanged(progress);
			setBrightnessBubbleChatText(progress);
		}
	}
	private void setBrightnessBubbleChatText(int brightness){
		handler.post(() -> setBubbleText(brightness + "%"));
	}
	private OnSeekBarChangeListener onSeekBarChangeListener = new OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				ShowMessenge.DbgLog(getClass().getSimpleName(), "progress: " + progress);
				onValueChange(seekBar, progress, true);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (senderTimer != null){
				senderTimer.cancel();
				senderTimer = null;
			}
			// Resend the current brightness every 500 ms while tracking
			senderTimer = new Timer();
			senderTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					brightnessChanged(brightness);
				}
			}, 0, 500);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (senderTimer != null){
				senderTimer.cancel();
				senderTimer = null;
			}
			brightnessChanged(brightness);
		}

		// Only records the brightness. The timer or onStopTrackingTouch reports it.
		private void onValueChange(View view, int progress, boolean fromUser){
			brightness = progressToBrightness(progress);
		}
	};
}
