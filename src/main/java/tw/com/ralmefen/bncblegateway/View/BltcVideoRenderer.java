/*
 * Feeds decoded video frames through a SurfaceTexture bound to the fisheye library's GL texture,
 * draws them on the GLSurfaceView render thread, and forwards zoom, pan and view-mode calls to
 * that library. Producers write into the texture returned by getSurfaceTexture. onFrameAvailable
 * counts each frame that arrives, and onDrawFrame, on the GL thread, latches that many frames with
 * updateTexImage before drawing. A screenshot is requested with setScreenshot once setSize has
 * supplied the surface size; the next draw that latches a frame reads the pixels back and hands a
 * Bitmap to the Callback. The static width, height and frame count are shared by all instances.
 */
package tw.com.ralmefen.bncblegateway.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.WindowManager;

import com.fisheye.sdk.FisheyeRender;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcVideoRenderer  implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    /**
     * Fallback buffer size for the SurfaceTexture, used when the static width or height is zero.
     */
    private static final int videoWidth = 960;
    private static final int videoHeight = 960;
    private static final int viewModel = 1;

    private SurfaceTexture mSurfaceTexture = null;
    private boolean updateSurface = false;

    private int surfaceWidth;
    private int surfaceHeight;

    private int windowWidth;
    private int windowHeight;

    /**
     * Counts frames announced by onFrameAvailable. It is volatile because it is written outside
     * the draw loop and read in onDrawFrame. updateTexImageCompare counts frames already latched
     * and is touched only on the GL thread.
     */
    private volatile int updateTexImageCounter = 0;
    private int updateTexImageCompare = 0;

    private GL10 gl = null;

    private FisheyeRender mFisheyeRender = null;

    private boolean screenshot = false;
    /**
     * These are static, so a size set by setWidthHeight or read from layout attributes holds for
     * every renderer created later. onSurfaceCreated uses it as the buffer size only when both
     * values are nonzero.
     */
    public static int width = 0;
    public static int height = 0;
    /**
     * Frames drawn since the last getCount call, shared by all instances and updated under the
     * instance lock.
     */
    private static int count = 0;
    private Callback mCallback;

    public static void setWidthHeight(int width, int height) {
        BltcVideoRenderer.width = width;
        BltcVideoRenderer.height = height;
    }

    public int getAttrHeight(){
        return height;
    }
    public int getAttrWidth(){
        return width;
    }

    public BltcVideoRenderer(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        windowWidth = wm.getDefaultDisplay().getWidth();
        windowHeight = wm.getDefaultDisplay().getHeight();
        mFisheyeRender = new FisheyeRender();
        screenshot = false;
    }

    /**
     * Reads the layout size only while both static values are still zero, so an earlier
     * setWidthHeight call or an earlier inflated view wins. Attribute index 1 becomes width and
     * index 0 becomes height.
     */
    public BltcVideoRenderer(Context c, AttributeSet attrs) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        if (width == 0 && height == 0) {
            TypedArray ta = c.obtainStyledAttributes(attrs, R.styleable.BltcGLSurfaceView);
            width = ta.getInteger(1, 0);
            height = ta.getInteger(0, 0);
            ta.recycle();
        }

        windowWidth = wm.getDefaultDisplay().getWidth();
        windowHeight = wm.getDefaultDisplay().getHeight();
        mFisheyeRender = new FisheyeRender();
        screenshot = false;
    }

    public void setScreenshot(boolean val) {
        screenshot = val;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        ShowMessenge.DbgLogError(getClass().getSimpleName(), "onSurfaceCreated width: " + width + ", height: " + height);
        // onSurfaceCreated also runs after the GL context is recreated, so the previous
        // SurfaceTexture is released before a new one is bound to the fresh texture id. Producers
        // must fetch the new one through getSurfaceTexture.
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }
        // Both values must be nonzero for the configured size to be used; if only one is nonzero,
        // the buffer still falls back to 960 by 960.
        if(width != 0 && height != 0) {
            mFisheyeRender.initFisheyeRender(windowWidth, windowHeight);
            mSurfaceTexture = new SurfaceTexture(mFisheyeRender.getTextureId());
            mSurfaceTexture.setDefaultBufferSize(width, height);
            mSurfaceTexture.setOnFrameAvailableListener(this);
        } else {
            mFisheyeRender.initFisheyeRender(windowWidth, windowHeight);
            mSurfaceTexture = new SurfaceTexture(mFisheyeRender.getTextureId());
            mSurfaceTexture.setDefaultBufferSize(videoWidth, videoHeight);
            mSurfaceTexture.setOnFrameAvailableListener(this);
        }
        synchronized(this) {
            updateSurface = false;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        ShowMessenge.DbgLogError(getClass().getSimpleName(), "onSurfaceChanged");
        mFisheyeRender.onSurfaceChanged(width, height);
        // Runs on the GL thread after every size change, not only the first, so setCallback must
        // have been called before the surface is laid out.
        mCallback.initGLSucceed();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The texture is latched, and a screenshot taken, only when at least one new frame has
        // arrived since the last draw. The fisheye draw below runs on every call regardless.
        if(mSurfaceTexture != null && updateTexImageCompare < updateTexImageCounter) {
            while(updateTexImageCompare < updateTexImageCounter) {
                mSurfaceTexture.updateTexImage();
                // More than ten pending frames are collapsed: after one updateTexImage, the
                // compare value jumps to the counter. With counter 15 and compare 3, one update
                // runs and compare becomes 15; with counter 5 and compare 2, three updates run.
                if(updateTexImageCounter - updateTexImageCompare > 10) {
                    updateTexImageCompare = updateTexImageCounter;
                    break;
                } else {
                    updateTexImageCompare++;
                }
            }
            if(screenshot) {
                // surfaceWidth and surfaceHeight come only from setSize; the buffer holds four
                // bytes per pixel for GL_RGBA.
                int size = surfaceWidth * surfaceHeight;
                ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(size * 4);
                pixelBuffer.order(ByteOrder.nativeOrder());
                gl.glReadPixels(0, 0, surfaceWidth, surfaceHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);

                int pixelArray[] = new int[size];
                // With native order on a little-endian device, each int reads as A, B, G, R from
                // high to low byte. The ARGB-expecting Bitmap therefore receives red and blue
                // swapped, which the loop below undoes.
                pixelBuffer.asIntBuffer().get(pixelArray);

                // GL rows are bottom-up, so copy them in reverse order
                Bitmap bmp = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.RGB_565);
                // For a 4 by 3 surface, size is 12, so copying starts at offset 8 (the last GL
                // row) and the stride of -4 steps back one row for each bitmap row.
                bmp.setPixels(pixelArray, size - surfaceWidth, -surfaceWidth, 0, 0, surfaceWidth, surfaceHeight);

                short sBuffer[] = new short[size];
                ShortBuffer sb = ShortBuffer.wrap(sBuffer);
                bmp.copyPixelsToBuffer(sb);

                // swap red and blue channels of each RGB565 pixel
                for (int i = 0; i < size; i++) {
                    short v = sBuffer[i];
                    // Each field is masked after the short is promoted to int, so sign extension
                    // cannot leak into the result. Pure red 0xF800 becomes 0x001F: its top five
                    // bits move to the bottom while green's six middle bits stay put.
                    sBuffer[i] = (short) (((v & 0x1f) << 11) | (v & 0x7e0) | ((v & 0xf800) >> 11));
                }

                sb.rewind();
                bmp.copyPixelsFromBuffer(sb);

                // Cleared after one capture, so each setScreenshot(true) yields one Bitmap.
                screenshot = false;

                if(mCallback != null){
                    mCallback.getBitmap(bmp);
                }
            }
        }
        synchronized(this) {
            count ++;
        }
        mFisheyeRender.onDrawFrame();
    }


    public interface Callback {
        void getBitmap(Bitmap bitmap);
        void initGLSucceed();
    }



    /**
     * Returns the frames drawn since the previous call and resets the shared count, so polling it
     * once per second gives a frame rate.
     */
    public int getCount() {
        int val;
        synchronized(this) {
            val = count;
            count = 0;
        }
        return val;
    }

    /**
     * Must be called with the GL surface size before a screenshot is requested, because the
     * readback uses these values rather than the size passed to onSurfaceChanged.
     */
    public void setSize(int width, int height) {
        ShowMessenge.DbgLogError(getClass().getSimpleName(), "width: " + width + ", height: " + height);
        this.surfaceWidth = width;
        this.surfaceHeight = height;
    }

    public void onDestroy(){
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        mFisheyeRender.onDestroy();
    }

    public void setPlayMode(int playMode) {
        if (this.mFisheyeRender != null) {
            this.mFisheyeRender.setPlayMode(playMode);
        }
    }


    public void muOnScale(float scaleFactor) {
        if (this.mFisheyeRender != null) {
            this.mFisheyeRender.muOnScale(scaleFactor);
        }
    }

    public void muOnDoubleTap() {
    }

    public void muOnScaleBegin() {
        mFisheyeRender.muOnScaleBegin();
    }

    public void muOnScaleEnd() {
        mFisheyeRender.muOnScaleEnd();
    }

    public void muOnScroll(float distanceX, float distanceY) {
        if (this.mFisheyeRender != null) {
            this.mFisheyeRender.muOnScroll(distanceX, distanceY);
        }
    }

    public void muOnFling(float velocityX, float velocityY) {
        if (this.mFisheyeRender != null) {
            this.mFisheyeRender.muOnFling(velocityX, velocityY);
        }
    }

    public void muOnDown(float startPosX, float startPosY) {
        if (this.mFisheyeRender != null) {
            this.mFisheyeRender.muOnDown(startPosX, startPosY);
        }
    }

    public void muOnPinch(float startPosX1, float startPosY1, float startPosX2, float startPosY2) {
        if (this.mFisheyeRender != null) {
            this.mFisheyeRender.muOnPinch(startPosX1, startPosY1, startPosX2, startPosY2);
        }
    }

    public void onSingleTapConfirmed() {
    }

    public void updateRotate(float startAngle, float currentAngle) {
        mFisheyeRender.updateRotate(startAngle, currentAngle);
    }

    public void muOnSingleTapUp() {
        mFisheyeRender.muOnSingleTapUp();
    }


    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    public void setCameraView(int mode){
        mFisheyeRender.setCameraView(mode);
    }

    public final void setRotationDegree(float degree) {
        mFisheyeRender.setRotationDegree(degree);
    }

    public void setCallback(Callback callback){
        mCallback=callback;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // May run on a thread other than the GL thread when the producer queues a frame;
        // onDrawFrame latches the frame later.
        synchronized(this) {
            updateTexImageCounter++;
        }
    }

    /**
     * Releases the same resources as onDestroy, but also tolerates a null fisheye renderer.
     */
    public final void destory(){
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if(mFisheyeRender!=null){
            mFisheyeRender.onDestroy();
        }

    }
}
