// Stand-in for com.mindorks.android:prdownloader PRDownloaderConfig (not served).
package com.downloader;

import com.downloader.httpclient.HttpClient;

/**
 * Settings given to PRDownloader.initialize: the HttpClient downloads are read through.
 */
public class PRDownloaderConfig {
    private final HttpClient httpClient;

    private PRDownloaderConfig(Builder builder) {
        this.httpClient = builder.httpClient;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Null unless set here, unlike PRDownloader, whose builder defaults to its own
         * DefaultHttpClient.
         */
        private HttpClient httpClient;

        public Builder setHttpClient(HttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        public PRDownloaderConfig build() {
            return new PRDownloaderConfig(this);
        }
    }
}
