// Stand-in for com.mindorks.android:prdownloader OnCancelListener (not served).
package com.downloader;

public interface OnCancelListener {
    void onCancel();
}
