/*
 * Wraps a BubbleChatSeekBar found inside a given layout. It passes progress, range and bubble-text
 * setters straight to that bar, and reports each progress change as an int to one optional
 * callback. The constructor looks up the bar, attaches the internal change listener, keeps the
 * bubble always shown and sets the thumb offset to zero, so the setters can be used right after
 * construction.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import tw.com.ralmefen.bncblegateway.R;

public class BltcBubblechatSeekbar {
    private Context context;
    private View subLayout;
    private BubbleChatSeekBar bubbleChatSeekBar;

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    private OnChangeListener onChangeListener;

    public BltcBubblechatSeekbar(LinearLayout _subLayout) {
        subLayout = _subLayout;
        context = _subLayout.getContext();

        // The layout must contain a BubbleChatSeekBar with this id; if none is found, findViewById
        // returns null and the next line fails.
        bubbleChatSeekBar = (BubbleChatSeekBar) _subLayout.findViewById(R.id.bubblechat_seekbaar);
        bubbleChatSeekBar.setOnSeekBarChangeListener(barChangeListener);
        bubbleChatSeekBar.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOn);
        bubbleChatSeekBar.setThumbOffset(0);
    }

    public void setProgress(int _progress) {
        bubbleChatSeekBar.setProgress(_progress);
    }

    public void setMax(int _max) {
        bubbleChatSeekBar.setMax(_max);
    }

    public void setMin(int _min) {
        bubbleChatSeekBar.setMin(_min);
    }

    public void setText(String _text) {
        bubbleChatSeekBar.setBubbleText(_text);
    }

    private SeekBar.OnSeekBarChangeListener barChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Changes that arrive before a listener is set are dropped. The fromUser flag is not
            // passed on, so progress set through setProgress reaches the callback the same way a
            // drag does.
            if (onChangeListener != null)
                onChangeListener.OnChangeListener(i);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * The callback gets only the new progress value.
     */
    public interface OnChangeListener {
        void OnChangeListener(int value);
    }
}
