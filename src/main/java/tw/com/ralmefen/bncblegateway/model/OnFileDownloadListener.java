/*
 * Callbacks for one file download: start or resume, percentage progress, pause, cancel, saved
 * path, error.
 */
package tw.com.ralmefen.bncblegateway.model;

public interface OnFileDownloadListener {
    void onStartOrResume(String fileName);

    void onProgress(int progress);

    void onCancel(String fileName);

    void onPause(String fileName);

    void onComplete(String filePath);

    void onError(String err);
}
