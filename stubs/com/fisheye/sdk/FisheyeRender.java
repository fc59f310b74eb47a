// Stand-in for com.fisheye.sdk FisheyeRender (not served; the dewarping renderer is not rebuilt: it draws nothing).
package com.fisheye.sdk;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * Keeps the play mode, camera view and rotation it is given, and makes the external texture the
 * video is decoded into. It draws nothing; gestures change nothing.
 */
public class FisheyeRender {
    private int textureId = 0;
    private int playMode;
    private int cameraView;
    private float rotationDegree;

    public FisheyeRender() {
        FisheyeSDK.Configuration configuration = FisheyeSDK.getConfiguration();
        if (configuration != null) {
            playMode = configuration.defaultViewModel;
        }
    }

    /**
     * Called on the GL thread: creates the external (OES) texture the SurfaceTexture feeds.
     */
    public void initFisheyeRender(int windowWidth, int windowHeight) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    }

    public int getTextureId() {
        return textureId;
    }

    public void onSurfaceChanged(int width, int height) {
    }

    public void onDrawFrame() {
    }

    public void onDestroy() {
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;
    }

    public void setCameraView(int cameraView) {
        this.cameraView = cameraView;
    }

    public void setRotationDegree(float degree) {
        rotationDegree = degree;
    }

    public void muOnScale(float scaleFactor) {
    }

    public void muOnScaleBegin() {
    }

    public void muOnScaleEnd() {
    }

    public void muOnScroll(float distanceX, float distanceY) {
    }

    public void muOnFling(float velocityX, float velocityY) {
    }

    public void muOnDown(float x, float y) {
    }

    public void muOnPinch(float x1, float y1, float x2, float y2) {
    }

    public void updateRotate(float startAngle, float currentAngle) {
    }

    public void muOnSingleTapUp() {
    }
}
