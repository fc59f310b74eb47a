/*
 * Holds the path parts and the download state of one recording. download runs one PRDownloader
 * transfer with an HTTP client built from mAuthorization, keeps mDownloadId and mProgress in step
 * with the transfer's callbacks and passes each event on to the listener.
 */
package tw.com.ralmefen.bncblegateway.model;

import android.content.Context;

import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.downloader.Progress;

import tw.com.ralmefen.bncblegateway.httpDigest.eBEEOkHttpClient;

/**
 * One recording on the gateway's SD card, at /sdcard/<mType>/<mDate>/<mHour>/<mFileName>.
 */
public class RecList {
    // "schedule" or "md"
    public String mType;
    // "yyyy/MM/dd"
    public String mDate;
    public String mHour;
    public String mFileName;
    // "mp4" or "jpg"
    public String mExtension;
    // 1 when a thumbnail is cached
    public int mView;
    /**
     * -1 while no transfer is running; it holds PRDownloader's id from the start until cancel,
     * completion or error set it back.
     */
    public int mDownloadId = -1;
    /**
     * Last reported percentage, 0 to 100; completion sets it to 100.
     */
    public int mProgress;
    // "user:password" for the media download
    public String mAuthorization;

    /**
     * Downloads url into dirPath as "<gatewayName>_<mFileName>". The listener gets the list name
     * (mFileName without its extension) on start, pause and cancel, the percentage on progress
     * and the saved file's path on completion.
     */
    public void download(Context context, String url, final String dirPath, String gatewayName, final OnFileDownloadListener listener) {
        // Drops only the last extension and keeps a leading dot: "clip.mp4" gives "clip", while
        // ".mp4" stays ".mp4" because lastIndexOf returns 0.
        final String name = (mFileName.lastIndexOf('.') > 0) ? mFileName.substring(0, mFileName.lastIndexOf('.')) : mFileName;
        // For gateway "GW1" and "clip.mp4" the saved file is "GW1_clip.mp4".
        final String fileName = gatewayName + "_" + mFileName;

        // PRDownloader is initialized again on every call, with a client built from this
        // recording's credentials.
        PRDownloader.initialize(context.getApplicationContext(), PRDownloaderConfig.newBuilder()
                .setHttpClient(new eBEEOkHttpClient(mAuthorization))
                .build());

        // Starts each new transfer from 0 so that progress left over from an earlier download is
        // not shown.
        mProgress = 0;
        mDownloadId = PRDownloader.download(url, dirPath, fileName)
                .build()
                .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                    @Override
                    public void onStartOrResume() {
                        listener.onStartOrResume(name);
                    }
                })
                .setOnPauseListener(new OnPauseListener() {
                    @Override
                    public void onPause() {
                        listener.onPause(name);
                    }
                })
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel() {
                        mDownloadId = -1;
                        listener.onCancel(name);
                    }
                })
                .setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onProgress(Progress progress) {
                        if (progress.totalBytes > 0) {
                            // A total of 0 or less is skipped, so there is no division by zero.
                            // For example, 512000 of 2048000 bytes gives 25. The product is
                            // computed as a long, so large files do not overflow.
                            mProgress = (int) (progress.currentBytes * 100 / progress.totalBytes);
                            listener.onProgress(mProgress);
                        }
                    }
                })
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        mDownloadId = -1;
                        mProgress = 100;
                        // Gives the full path, for example dirPath + "/GW1_clip.mp4".
                        listener.onComplete(dirPath + "/" + fileName);
                    }

                    @Override
                    public void onError(Error error) {
                        mDownloadId = -1;
                        // The listener gets only one of two fixed texts, not the library's error
                        // details.
                        listener.onError(error.isServerError() ? "server error" : "connection error");
                    }
                });
    }
}
