// Stand-in for com.mindorks.android:prdownloader OnPauseListener (not served).
package com.downloader;

public interface OnPauseListener {
    void onPause();
}
