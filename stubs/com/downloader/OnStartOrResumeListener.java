// Stand-in for com.mindorks.android:prdownloader OnStartOrResumeListener (not served).
package com.downloader;

public interface OnStartOrResumeListener {
    void onStartOrResume();
}
