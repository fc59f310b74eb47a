package tw.com.ralmefen.bncblegateway.View;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Pan detector. The focus is the mean of all pointers, and getFocusDelta is how far it moved
 * since the previous event. A pointer going down or up starts a new base, so the focus does not
 * jump when the finger count changes.
 */
public class MoveGestureDetector {

    private OnMoveGestureListener mListener;
    private PointF mFocusLast = new PointF();
    private PointF mFocusDelta = new PointF();
    private boolean mInProgress;

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mFocusLast = getFocus(event, -1);
                mFocusDelta.set(0, 0);
                mInProgress = mListener.onMoveBegin(this);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mFocusLast = getFocus(event, -1);
                mFocusDelta.set(0, 0);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The pointer going up is left out of the new base.
                mFocusLast = getFocus(event, event.getActionIndex());
                mFocusDelta.set(0, 0);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mInProgress) {
                    PointF focus = getFocus(event, -1);
                    mFocusDelta.set(focus.x - mFocusLast.x, focus.y - mFocusLast.y);
                    mFocusLast = focus;
                    mListener.onMove(this);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mInProgress) {
                    mListener.onMoveEnd(this);
                }
                mInProgress = false;
                mFocusDelta.set(0, 0);
                break;
        }
        return true;
    }

    /**
     * Mean position of the pointers, leaving out the one at skipIndex (-1 leaves out none).
     */
    private PointF getFocus(MotionEvent event, int skipIndex) {
        float sumX = 0;
        float sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skipIndex) {
                continue;
            }
            sumX += event.getX(i);
            sumY += event.getY(i);
            count++;
        }
        if (count == 0) {
            return new PointF(mFocusLast.x, mFocusLast.y);
        }
        return new PointF(sumX / count, sumY / count);
    }

    public PointF getFocusDelta() {
        return mFocusDelta;
    }

    public interface OnMoveGestureListener {
        boolean onMove(MoveGestureDetector detector);

        boolean onMoveBegin(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    public static class SimpleOnMoveGestureListener implements OnMoveGestureListener {
        @Override
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onMoveBegin(MoveGestureDetector detector) {
            return true;
        }

        @Override
        public void onMoveEnd(MoveGestureDetector detector) {
        }
    }
}
