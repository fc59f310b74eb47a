// Stand-in for com.arthenica:mobile-ffmpeg Config (not served).
package com.arthenica.mobileffmpeg;

/**
 * Where FFmpeg's log lines and statistics go.
 */
public class Config {
    private static LogCallback logCallback;
    private static StatisticsCallback statisticsCallback;

    public static synchronized void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    public static synchronized void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    static synchronized LogCallback getLogCallback() {
        return logCallback;
    }

    static synchronized StatisticsCallback getStatisticsCallback() {
        return statisticsCallback;
    }
}
