package tw.com.ralmefen.bncblegateway.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;

/**
 * GL view that draws the player's frames through BltcVideoRenderer. The renderer reads the
 * BltcGLSurfaceView attributes (height, width) for the video buffer size. When the GL surface is
 * ready the callback's succeed runs on the main thread, and the player can then take getSurface.
 */
public class BltcGLSurfaceView extends GLSurfaceView {

    private BltcVideoRenderer mRenderer;
    private BltcGLSFInitCallBack mInitCallBack;
    private Handler mHandler;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;

    public BltcGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandler = new Handler(Looper.getMainLooper());
        mRenderer = new BltcVideoRenderer(context, attrs);
        // The renderer calls its callback from onSurfaceChanged without a null check, so it is set
        // before the renderer is started.
        mRenderer.setCallback(new BltcVideoRenderer.Callback() {
            @Override
            public void getBitmap(Bitmap bitmap) {
                if (mInitCallBack != null) {
                    mInitCallBack.getBitmap(bitmap);
                }
            }

            @Override
            public void initGLSucceed() {
                // Called on the GL thread; the player is started from the main thread.
                mHandler.post(() -> {
                    if (mInitCallBack != null) {
                        mInitCallBack.succeed();
                    }
                });
            }
        });
        setEGLContextClientVersion(2);
        setRenderer(mRenderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                final float x = e.getX();
                final float y = e.getY();
                queueEvent(() -> mRenderer.muOnDown(x, y));
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                queueEvent(() -> mRenderer.muOnScroll(distanceX, distanceY));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                queueEvent(() -> mRenderer.muOnFling(velocityX, velocityY));
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                queueEvent(() -> mRenderer.muOnSingleTapUp());
                return true;
            }
        });
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                final float scaleFactor = detector.getScaleFactor();
                queueEvent(() -> mRenderer.muOnScale(scaleFactor));
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                queueEvent(() -> mRenderer.muOnScaleBegin());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                queueEvent(() -> mRenderer.muOnScaleEnd());
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() == 2 && event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            final float x1 = event.getX(0);
            final float y1 = event.getY(0);
            final float x2 = event.getX(1);
            final float y2 = event.getY(1);
            queueEvent(() -> mRenderer.muOnPinch(x1, y1, x2, y2));
        }
        mScaleGestureDetector.onTouchEvent(event);
        if (!mScaleGestureDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    public void setBltcGLSFInitCallBack(BltcGLSFInitCallBack callBack) {
        mInitCallBack = callBack;
    }

    /**
     * The surface the player draws into. Valid once succeed has been reported.
     */
    public Surface getSurface() {
        return new Surface(mRenderer.getSurfaceTexture());
    }

    public int getAttrWidth() {
        return mRenderer.getAttrWidth();
    }

    public int getAttrHeight() {
        return mRenderer.getAttrHeight();
    }

    /**
     * Size of the screenshots taken with setScreenShot.
     */
    public void setSize(int width, int height) {
        mRenderer.setSize(width, height);
    }

    public void setPlayMode(int mode) {
        mRenderer.setPlayMode(mode);
    }

    public void setCameraView(int mode) {
        mRenderer.setCameraView(mode);
    }

    public void setRotationDegree(float degree) {
        mRenderer.setRotationDegree(degree);
    }

    /**
     * true asks for one frame, delivered later through the callback's getBitmap.
     */
    public void setScreenShot(boolean screenShot) {
        mRenderer.setScreenshot(screenShot);
    }

    /**
     * Frames drawn since the previous call.
     */
    public int getCount() {
        return mRenderer.getCount();
    }

    public void destroy() {
        mInitCallBack = null;
        mRenderer.destory();
    }
}
