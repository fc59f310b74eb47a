// Stand-in for com.mindorks.android:prdownloader ComponentHolder (not served).
package com.downloader.internal;

import com.downloader.PRDownloaderConfig;
import com.downloader.httpclient.HttpClient;

/**
 * Holds the config given to PRDownloader.initialize.
 */
public class ComponentHolder {
    private static final ComponentHolder INSTANCE = new ComponentHolder();
    private volatile HttpClient httpClient;

    public static ComponentHolder getInstance() {
        return INSTANCE;
    }

    public void init(PRDownloaderConfig config) {
        httpClient = config.getHttpClient();
    }

    /**
     * Null until initialize has been given a config with an HttpClient.
     */
    public HttpClient getHttpClient() {
        return httpClient;
    }
}
