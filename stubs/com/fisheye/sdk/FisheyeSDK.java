// Stand-in for com.fisheye.sdk FisheyeSDK (not served; a dewarping renderer that is not rebuilt here).
package com.fisheye.sdk;

/**
 * Keeps the fisheye configuration given to initialize.
 */
public class FisheyeSDK {
    private static Configuration sConfiguration;

    /**
     * The video frame size, the view mode shown first and the fisheye circle (centre and radius,
     * in frame pixels).
     */
    public static class Configuration {
        public int videoWidth;
        public int videoHeight;
        public int defaultViewModel;
        public float circleX;
        public float circleY;
        public float radius;
    }

    public static synchronized void initialize(Configuration configuration) {
        sConfiguration = configuration;
    }

    public static synchronized boolean isInitialize() {
        return sConfiguration != null;
    }

    public static synchronized Configuration getConfiguration() {
        return sConfiguration;
    }
}
