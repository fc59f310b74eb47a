/*
 * Gives a TextureView pinch-zoom and drag by rebuilding a scale-and-translate Matrix and applying
 * it with setTransform. onTouch runs only when the view is registered as a touch listener. It
 * passes each event to a ScaleGestureDetector and a MoveGestureDetector, whose listeners update
 * the shared scale factor and focus point. onTouch then turns these into a translation, clamped so
 * the scaled content covers the view. The orientation value chooses whether the listeners bound
 * the focus horizontally (0) or vertically (any other value).
 */
package tw.com.ralmefen.bncblegateway.View;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.widget.MediaController;

public class ZoomableTextureView extends TextureView implements View.OnTouchListener {

    private Matrix mMatrix;
    /**
     * Zoom level, kept between 1 and 4 by ScaleListener.
     */
    private float mScaleFactor = 1.0f;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Centre of the scaled content in view pixels; the translation is this focus minus half the
     * scaled size.
     */
    private float mFocusX = 0.f;
    private float mFocusY = 0.f;

    private MoveGestureDetector mMoveDetector;

    private float mVisibleX;
    private float mVisibleY;

    /**
     * Focus bounds written by ScaleListener for the axis that matches orientation and read by
     * MoveListener. They stay 0 until the first scale gesture.
     */
    private float maxX;
    private float maxY;
    private float minX;
    private float minY;

    private byte orientation = 1;

    public ZoomableTextureView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomableTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ZoomableTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        mMatrix = new Matrix();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mMoveDetector = new MoveGestureDetector(context, new MoveListener());
    }

    /**
     * Resets zoom to 1 and recentres the focus, which gives dx and dy of 0 and so an identity
     * transform. getWidth and getHeight are 0 before layout, so this must run after the view has
     * been measured.
     */
    public void setOrientation(byte value) {
        orientation = value;

        mVisibleX = this.getWidth();
        mVisibleY = this.getHeight();

        mScaleFactor = 1.0f;

        mFocusX = mVisibleX / 2f;
        mFocusY = mVisibleY / 2f;

        float realImageWidth = this.getWidth() * mScaleFactor;
        float realImageHeight = this.getHeight() * mScaleFactor;
        mMatrix.reset();
        mMatrix.postScale(mScaleFactor, mScaleFactor);
        float dx = mFocusX - realImageWidth / 2;
        float dy = mFocusY - realImageHeight / 2;
        mMatrix.postTranslate(dx, dy);
        this.setTransform(mMatrix);
        this.setAlpha(1);
    }

    public void setMediaController(MediaController mediaController) {

    }

    public void setDisplayMetrics(int width, int height) {
        // Integer division happens before the float assignment, so a width of 1001 gives a focus
        // of 500.
        mFocusX = width / 2;
        mFocusY = height / 2;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            event.getPointerCount();
        }
        // The detectors run first, so scale and focus already reflect this event when the matrix
        // is rebuilt.
        mScaleDetector.onTouchEvent(event);
        mMoveDetector.onTouchEvent(event);

        float realImageWidth = this.getWidth() * mScaleFactor;
        float realImageHeight = this.getHeight() * mScaleFactor;

        mMatrix.reset();
        mMatrix.postScale(mScaleFactor, mScaleFactor);

        // The clamps below keep dx between (1 - scale) * width and 0, so no edge of the view is
        // left uncovered, and write the clamped value back into the focus. With width 1000 and
        // scale 2, dx must lie in -1000..0, so focus X ends up in 0..1000. A focus of 1200 gives
        // dx 200, which becomes 0 and moves the focus to 1000. At scale 1 both limits are 0.
        float dx = mFocusX - realImageWidth / 2;
        float dy = mFocusY - realImageHeight / 2;

        //right
        if(dx < (1.0f - mScaleFactor)*getWidth()) {
            dx = (1.0f - mScaleFactor)*getWidth();
            mFocusX = dx + realImageWidth / 2;
        }
        //bottom
        if(dy < (1.0f - mScaleFactor)*getHeight()) {
            dy = (1.0f - mScaleFactor)*getHeight();
            mFocusY = dy + realImageHeight / 2;
        }
        //left
        if(dx > 0) {
            dx = 0;
            mFocusX = dx + realImageWidth / 2;
        }
        //top
        if(dy > 0) {
            dy = 0;
            mFocusY = dy + realImageHeight / 2;
        }

        mMatrix.postTranslate(dx, dy);
        this.setTransform(mMatrix);
        this.setAlpha(1);

        // Consuming every event keeps the whole gesture stream flowing to the detectors.
        return true;
    }


    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector's factor is relative to the previous callback, so it is multiplied in
            // and then clamped to 1..4.
            mScaleFactor *= detector.getScaleFactor();
            mScaleFactor = Math.max(1, Math.min(mScaleFactor, 4.0f));

            mVisibleX = ZoomableTextureView.this.getWidth();
            mVisibleY = ZoomableTextureView.this.getHeight();

            // Treats the content as 4:3: half the scaled 4:3 width minus half the view width sets
            // how far the focus may move from centre. Height 600, width 1000 and scale 2 give 800
            // - 500 = 300, so minX is 200 and maxX is 800.
            if(orientation == 0) {
                float minBound = ZoomableTextureView.this.getHeight() / 3.0f * 4.0f / 2.0f * mScaleFactor - ZoomableTextureView.this.getWidth() / 2.0f;
                maxX =  ZoomableTextureView.this.getWidth() / 2.0f + Math.abs(minBound);
                minX =  ZoomableTextureView.this.getWidth() / 2.0f - Math.abs(minBound);
            } else {
                float minBound = ZoomableTextureView.this.getWidth() / 4.0f * 3.0f / 2.0f * mScaleFactor - ZoomableTextureView.this.getHeight() / 2.0f;
                maxY =  ZoomableTextureView.this.getHeight() / 2.0f + Math.abs(minBound);
                minY =  ZoomableTextureView.this.getHeight() / 2.0f - Math.abs(minBound);
            }
            return true;
        }
    }

    private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
        @Override
        public boolean onMove(MoveGestureDetector moveDetector) {
            PointF d = moveDetector.getFocusDelta();
            float newFocusX;
            float newFocusY;


            newFocusX = mFocusX + d.x;
            newFocusY = mFocusY + d.y;

            if(orientation == 0) {
                // When the scaled 4:3 width fits inside the view, the focus snaps to centre before
                // clamping. In this orientation Y is not limited here and is bounded only by
                // onTouch.
                if(ZoomableTextureView.this.getHeight() / 3f * 4 * mScaleFactor <= mVisibleX) {
                    newFocusX = mVisibleX / 2f;
                }

                if(newFocusX > maxX) {
                    newFocusX = maxX;
                } else if(newFocusX < minX) {
                    newFocusX = minX;
                }
            } else {
                // Same rule on the vertical axis, with the content height taken as three quarters
                // of the view width.
                if(ZoomableTextureView.this.getWidth() / 4f * 3 * mScaleFactor <= mVisibleY) {
                    newFocusY = mVisibleY/2f;
                }

                if(newFocusY > maxY) {
                    newFocusY = maxY;
                } else if(newFocusY < minY) {
                    newFocusY = minY;
                }
            }

            mFocusX = newFocusX;
            mFocusY = newFocusY;

            return true;
        }
    }
}
