// Stand-in for com.mindorks.android:prdownloader Progress (not served).
package com.downloader;

/**
 * Bytes written so far and the length the server announced (-1 when unknown).
 */
public class Progress {
    public long currentBytes;
    public long totalBytes;

    public Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }

    @Override
    public String toString() {
        return "Progress{currentBytes=" + currentBytes + ", totalBytes=" + totalBytes + '}';
    }
}
