/*
 * Dialog whose seek bar selects one of four RGB cycle speeds, each tied to a cycle length in
 * seconds and a fixed bar position. Dragging maps the progress to a speed bucket, snaps the bar to
 * that bucket's fixed position and updates the seconds label. The listener hears the chosen speed
 * only when the drag ends. timeToSpeed turns a stored second count back into a speed that callers
 * can pass to setSpeed.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import tw.com.ralmefen.bncblegateway.R;

public class BltcRgbCycleSpeedSelectDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {


    private SeekBar speedBar;
    private Context mContext;
    private TextView textSpeedInfo;
    private OnCycleSpeedChangedListener mListener;

    /**
     * Default speed, applied by init through setSpeed.
     */
    private RgbCycleSpeed currentRgbCycleSpeed = RgbCycleSpeed.FAST_SPEED;

    public final static int RGB_CYCLE_FAST_SECOND = 8;
    public final static int RGB_CYCLE_FASTEST_SECOND = 2;
    public final static int RGB_CYCLE_MIDDLE_SECOND = 15;
    public final static int RGB_CYCLE_SLOW_SECOND = 60;

    /**
     * Snap positions, each inside its own bucket in progressToCycleSpeed: 4 is at most 19, 35 is
     * in 20 to 49, 65 is in 50 to 79, and 96 is 80 or more.
     */
    private final static int FASTEST_SPEED_PROGRESS = 4;
    private final static int FAST_SPEED_PROGRESS = 35;
    private final static int MIDDLE_SPEED_PROGRESS = 65;
    private final static int SLOW_SPEED_PROGRESS = 96;

    public static enum RgbCycleSpeed {
        FASTEST_SPEED,
        SLOW_SPEED,
        MIDDLE_SPEED,
        FAST_SPEED
    }

    public interface OnCycleSpeedChangedListener {
        void onSpeedChanged(RgbCycleSpeed speed);
    }


    public BltcRgbCycleSpeedSelectDialog(Context context) {
        super(context);
        init(context);
    }

    private void init (Context context ) {

        mContext = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bltc_rgb_cycle_speed_select);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        textSpeedInfo = (TextView) findViewById(R.id.text_speed_info);

        speedBar = (SeekBar) findViewById(R.id.seekBarSpeed);
        speedBar.setOnSeekBarChangeListener(this);

        // Must come after the view lookups because setSpeed uses speedBar and textSpeedInfo.
        setSpeed(currentRgbCycleSpeed);
    }

    public int getSecond ( RgbCycleSpeed speed ) {
        switch ( speed ) {
            case FASTEST_SPEED :
                return RGB_CYCLE_FASTEST_SECOND;
            case FAST_SPEED :
                return RGB_CYCLE_FAST_SECOND;
            case MIDDLE_SPEED :
                return RGB_CYCLE_MIDDLE_SECOND;
            case SLOW_SPEED :
                return RGB_CYCLE_SLOW_SECOND;
        }

        // Not reached for any of the four constants; it satisfies the compiler.
        return RGB_CYCLE_FASTEST_SECOND;
    }

    private void updateSpeedInfo( int second ){
        String str = mContext.getResources().getString(R.string.rgb_label_rgb_cycle_duration,second);
        textSpeedInfo.setText(str);
    }


    public void setSpeed ( RgbCycleSpeed cycleSpeed ) {
        currentRgbCycleSpeed = cycleSpeed;

        int progress = getProgressByCycleSpeed(cycleSpeed);
        // When this is called from onProgressChanged, the snap fires one more callback that maps
        // back to the same bucket, and setting the same progress again fires none, so the loop
        // stops.
        speedBar.setProgress(progress);

        int sec = getSecond(currentRgbCycleSpeed);
        updateSpeedInfo(sec);
    }

    public RgbCycleSpeed getCurrentRgbCycleSpeed ( ) {
        return currentRgbCycleSpeed;
    }

    /**
     * 秒數轉換成 Enum
     */
    public RgbCycleSpeed timeToSpeed ( int second ) {
        // Example: 10 is above 8 and at most 15, so it maps to MIDDLE_SPEED; zero or negative
        // input falls back to FAST_SPEED.
        if( second <= 0 )
            return RgbCycleSpeed.FAST_SPEED;
        else if( second <= RGB_CYCLE_FASTEST_SECOND )
            return RgbCycleSpeed.FASTEST_SPEED;
        else if( second <= RGB_CYCLE_FAST_SECOND )
            return RgbCycleSpeed.FAST_SPEED;
        else if( second <= RGB_CYCLE_MIDDLE_SECOND )
            return RgbCycleSpeed.MIDDLE_SPEED;
        else
            return RgbCycleSpeed.SLOW_SPEED;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Example: a drag to 42 gives FAST_SPEED, and setSpeed snaps the bar to 35 and shows 8
        // seconds.
        currentRgbCycleSpeed = progressToCycleSpeed(progress);
        setSpeed(currentRgbCycleSpeed);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Fires once per drag, on release, not on every progress step.
        if (mListener != null) {
            mListener.onSpeedChanged(currentRgbCycleSpeed);
        }
    }


    public int getProgressByCycleSpeed( RgbCycleSpeed cycleSpeed ){
        switch (cycleSpeed) {
            case SLOW_SPEED:
                return SLOW_SPEED_PROGRESS;
            case MIDDLE_SPEED:
                return MIDDLE_SPEED_PROGRESS;
            case FAST_SPEED:
                return FAST_SPEED_PROGRESS;

            case FASTEST_SPEED:
            default:
                return FASTEST_SPEED_PROGRESS;
        }
    }

    private RgbCycleSpeed progressToCycleSpeed (int progress) {
        // Bucket edges: 0–19 fastest, 20–49 fast, 50–79 middle, 80 and up slow.
        if( progress <= 19 )
            return RgbCycleSpeed.FASTEST_SPEED;
        else if( progress <  50)
            return RgbCycleSpeed.FAST_SPEED;
        else if( progress <  80)
            return RgbCycleSpeed.MIDDLE_SPEED;
        else
            return RgbCycleSpeed.SLOW_SPEED;
    }

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void setOnCyccleSpeedChangedListener ( OnCycleSpeedChangedListener listener ) {
        mListener = listener;
    }

}
