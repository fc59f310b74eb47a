// Stand-in for com.arthenica:mobile-ffmpeg Statistics (not served).
package com.arthenica.mobileffmpeg;

/**
 * Progress of a running command: frames done and media time done (ms).
 */
public class Statistics {
    private final int videoFrameNumber;
    private final int time;

    public Statistics(int videoFrameNumber, int time) {
        this.videoFrameNumber = videoFrameNumber;
        this.time = time;
    }

    public int getVideoFrameNumber() {
        return videoFrameNumber;
    }

    public int getTime() {
        return time;
    }
}
