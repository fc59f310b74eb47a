// Stand-in for com.mindorks.android:prdownloader PRDownloader (not served).
package com.downloader;

import android.content.Context;

import com.downloader.internal.ComponentHolder;
import com.downloader.internal.DownloadRequestQueue;
import com.downloader.request.DownloadRequestBuilder;

/**
 * Downloads files through the HttpClient set in the config, each on a worker thread, with the
 * listeners called on the main thread.
 */
public class PRDownloader {
    private PRDownloader() {
    }

    public static void initialize(Context context, PRDownloaderConfig config) {
        ComponentHolder.getInstance().init(config);
    }

    /**
     * Starts building a download of url into the file dirPath/fileName.
     */
    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    /**
     * Cancels every download that is waiting or running; each one's OnCancelListener is called.
     */
    public static void cancelAll() {
        DownloadRequestQueue.getInstance().cancelAll();
    }
}
