// Stand-in for com.mindorks.android:prdownloader DownloadRequest (not served).
package com.downloader.request;

import android.os.Handler;
import android.os.Looper;

import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.Progress;
import com.downloader.httpclient.HttpClient;
import com.downloader.internal.ComponentHolder;
import com.downloader.internal.DownloadRequestQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One download: read through a clone of the configured HttpClient into dirPath/fileName.temp,
 * renamed to dirPath/fileName when complete. Listeners run on the main thread.
 */
public class DownloadRequest {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String url;
    private final String dirPath;
    private final String fileName;
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnPauseListener onPauseListener;
    private OnCancelListener onCancelListener;
    private OnProgressListener onProgressListener;
    private OnDownloadListener onDownloadListener;
    private volatile boolean cancelled = false;

    DownloadRequest(DownloadRequestBuilder builder) {
        url = builder.url;
        dirPath = builder.dirPath;
        fileName = builder.fileName;
    }

    public String getUrl() {
        return url;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    /**
     * Kept for callers that set it; downloads here are not paused, so it is not called.
     */
    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        onPauseListener = listener;
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        onCancelListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    /**
     * Queues the download and returns its id.
     */
    public int start(OnDownloadListener listener) {
        onDownloadListener = listener;
        // The id is a running count, unlike PRDownloader, which derives it from url, dirPath and
        // fileName, so the same download always gets the same id.
        return DownloadRequestQueue.getInstance().addRequest(this, this::execute);
    }

    /**
     * Stops the download at its next read; the partial file is deleted and OnCancelListener called.
     */
    public void cancel() {
        cancelled = true;
    }

    private void execute() {
        File tempFile = new File(dirPath, fileName + ".temp");
        HttpClient client = null;
        try {
            if (cancelled) {
                deliverCancel(tempFile);
                return;
            }
            if (onStartOrResumeListener != null) {
                MAIN.post(() -> onStartOrResumeListener.onStartOrResume());
            }
            HttpClient configured = ComponentHolder.getInstance().getHttpClient();
            if (configured == null) {
                deliverError(new Error(new IllegalStateException("PRDownloader has no HttpClient; call initialize")));
                return;
            }
            client = configured.clone();
            client.connect(this);
            int responseCode = client.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                deliverError(new Error(responseCode));
                return;
            }
            final long totalBytes = client.getContentLength();
            new File(dirPath).mkdirs();
            long currentBytes = 0;
            try (InputStream in = client.getInputStream(); FileOutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    currentBytes += n;
                    if (onProgressListener != null) {
                        final Progress progress = new Progress(currentBytes, totalBytes);
                        MAIN.post(() -> onProgressListener.onProgress(progress));
                    }
                }
            }
            if (cancelled) {
                deliverCancel(tempFile);
                return;
            }
            File file = new File(dirPath, fileName);
            file.delete();
            if (!tempFile.renameTo(file)) {
                deliverError(new Error(new IOException("cannot rename " + tempFile + " to " + file)));
                return;
            }
            if (onDownloadListener != null) {
                MAIN.post(() -> onDownloadListener.onDownloadComplete());
            }
        } catch (IOException | RuntimeException e) {
            tempFile.delete();
            if (cancelled) {
                deliverCancel(tempFile);
            } else {
                deliverError(new Error(e));
            }
        } finally {
            if (client != null) {
                client.close();
            }
            DownloadRequestQueue.getInstance().finish(this);
        }
    }

    private void deliverCancel(File tempFile) {
        tempFile.delete();
        if (onCancelListener != null) {
            MAIN.post(() -> onCancelListener.onCancel());
        }
    }

    private void deliverError(final Error error) {
        if (onDownloadListener != null) {
            MAIN.post(() -> onDownloadListener.onError(error));
        }
    }
}
