/*
 * A TextureView that acts as its own SurfaceTextureListener and tells a BltcGLSFInitCallBack when
 * its surface can be drawn into. It also tracks a view size, fixed either by setSize or by the
 * first surface.
 */
package tw.com.ralmefen.bncblegateway.View;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.ViewGroup;

/**
 * Texture view the player draws into directly (the path for SDK 26 and above). succeed is
 * reported once its SurfaceTexture is available.
 */
public class BltcFisheyeVideo extends TextureView implements TextureView.SurfaceTextureListener {

    private BltcGLSFInitCallBack mInitCallBack;
    private int mViewWidth;
    private int mViewHeight;

    public BltcFisheyeVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    /**
     * When the surface already exists, onSurfaceTextureAvailable has already passed, so succeed is
     * reported here right away; otherwise it comes from that callback.
     */
    public void setBltcGLSFInitCallBack(BltcGLSFInitCallBack callBack) {
        mInitCallBack = callBack;
        if (mInitCallBack != null && isAvailable()) {
            mInitCallBack.succeed();
        }
    }

    public void setSize(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = width;
            params.height = height;
            setLayoutParams(params);
        }
    }

    /**
     * This view has no fisheye renderer and shows the picture as it comes, so the mode has no
     * effect here.
     */
    public void setPlayMode(int mode) {
    }

    /**
     * A size from setSize or from the surface wins; before either, this falls back to the laid-out
     * width, which is 0 until layout.
     */
    public int getViewWidth() {
        return (mViewWidth != 0) ? mViewWidth : getWidth();
    }

    public int getViewHeight() {
        return (mViewHeight != 0) ? mViewHeight : getHeight();
    }

    /**
     * Clears the callback and unhooks this view as listener, so later surface events no longer
     * reach the player.
     */
    public void destroy() {
        mInitCallBack = null;
        setSurfaceTextureListener(null);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The surface size is kept only if setSize set neither value: after setSize(1280, 720), a
        // 1080x608 surface leaves 1280x720 in place.
        if (mViewWidth == 0 && mViewHeight == 0) {
            mViewWidth = width;
            mViewHeight = height;
        }
        if (mInitCallBack != null) {
            mInitCallBack.succeed();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * true lets the TextureView release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
