package tw.com.ralmefen.bncblegateway.UI;

import android.content.res.Resources;
import android.view.MotionEvent;

/**
 * Tells a horizontal swipe from the touch events of a view. A finger moving from right to left
 * calls toLeft (next page), from left to right toRight (back). The move must be longer than
 * SWIPE_MIN_DISTANCE_DP and more horizontal than vertical.
 */
public class LiteSwipeDetector {

    private static final int SWIPE_MIN_DISTANCE_DP = 50;

    private LiteSwipeListener mListener;
    private float mDownX;
    private float mDownY;
    private final float mMinDistance;

    public LiteSwipeDetector() {
        mMinDistance = SWIPE_MIN_DISTANCE_DP * Resources.getSystem().getDisplayMetrics().density;
    }

    public void setLiteSwipeListener(LiteSwipeListener listener) {
        mListener = listener;
    }

    /**
     * Returned from an OnTouchListener. It is true for ACTION_DOWN, so the rest of the gesture is
     * delivered, and true when an UP ends a swipe.
     */
    public boolean detectSwipe(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                return true;
            case MotionEvent.ACTION_UP:
                float deltaX = event.getX() - mDownX;
                float deltaY = event.getY() - mDownY;
                if (Math.abs(deltaX) > mMinDistance && Math.abs(deltaX) > Math.abs(deltaY)) {
                    if (mListener != null) {
                        if (deltaX < 0) {
                            mListener.toLeft();
                        } else {
                            mListener.toRight();
                        }
                    }
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    public interface LiteSwipeListener {
        void toLeft();

        void toRight();
    }
}
