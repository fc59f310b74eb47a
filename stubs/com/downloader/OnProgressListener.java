// Stand-in for com.mindorks.android:prdownloader OnProgressListener (not served).
package com.downloader;

public interface OnProgressListener {
    void onProgress(Progress progress);
}
