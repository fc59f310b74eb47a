package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour wheel: the angle gives the hue and the distance from the centre the saturation, from
 * white in the middle to the full colour at the rim. A touch (down, move, up) picks the colour
 * under the finger and reports it to the listener whenever it changes. setColor only moves the
 * marker and never calls the listener, because the listener itself calls setColor.
 */
public class ColorPickerWheel extends View {

    private Paint mWheelPaint;
    private Paint mMarkerPaint;
    private float mCenterX;
    private float mCenterY;
    private float mRadius;
    /**
     * Hue (0..360), saturation and value of the current colour; value stays 1 for a touched
     * colour.
     */
    private float[] mHsv = new float[]{0f, 0f, 1f};
    private int mColor = Color.WHITE;
    private OnColorChangeListener mListener;

    public ColorPickerWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        mMarkerPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        mMarkerPaint.setColor(Color.BLACK);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        mListener = listener;
    }

    /**
     * Moves the marker to the colour's hue and saturation. The listener is not called.
     */
    public void setColor(int color) {
        mColor = color;
        Color.colorToHSV(color, mHsv);
        invalidate();
    }

    public int getColor() {
        return mColor;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Square, on the smaller side.
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        if (size == 0) {
            size = Math.max(getMeasuredWidth(), getMeasuredHeight());
        }
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCenterX = w / 2f;
        mCenterY = h / 2f;
        mRadius = Math.min(w, h) / 2f - mMarkerPaint.getStrokeWidth() * 4;
        if (mRadius <= 0) {
            return;
        }
        int[] hues = new int[13];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{(i * 30) % 360, 1f, 1f});
        }
        Shader sweep = new SweepGradient(mCenterX, mCenterY, hues, null);
        Shader saturation = new RadialGradient(mCenterX, mCenterY, mRadius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        mWheelPaint.setShader(new ComposeShader(sweep, saturation, PorterDuff.Mode.SRC_OVER));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRadius <= 0) {
            return;
        }
        canvas.drawCircle(mCenterX, mCenterY, mRadius, mWheelPaint);
        double angle = Math.toRadians(mHsv[0]);
        float distance = mHsv[1] * mRadius;
        float x = mCenterX + (float) (Math.cos(angle) * distance);
        float y = mCenterY + (float) (Math.sin(angle) * distance);
        canvas.drawCircle(x, y, mMarkerPaint.getStrokeWidth() * 3, mMarkerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mRadius <= 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A scrolling parent must not take over the drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // falls through: the touched point is picked as for a move
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                pickColor(event.getX(), event.getY());
                return true;
            default:
                return true;
        }
    }

    /**
     * Hue from the angle around the centre (0 degrees to the right, clockwise on screen),
     * saturation from the distance, clamped at the rim.
     */
    private void pickColor(float x, float y) {
        float dx = x - mCenterX;
        float dy = y - mCenterY;
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (hue < 0) {
            hue += 360f;
        }
        float saturation = Math.min(1f, (float) Math.hypot(dx, dy) / mRadius);
        int color = Color.HSVToColor(new float[]{hue, saturation, 1f});
        mHsv[0] = hue;
        mHsv[1] = saturation;
        mHsv[2] = 1f;
        invalidate();
        if (color != mColor) {
            mColor = color;
            if (mListener != null) {
                mListener.onColorChanged(this, color);
            }
        }
    }

    public interface OnColorChangeListener {
        void onColorChanged(ColorPickerWheel colorPickerWheel, int color);
    }
}
