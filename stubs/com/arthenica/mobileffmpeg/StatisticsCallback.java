// Stand-in for com.arthenica:mobile-ffmpeg StatisticsCallback (not served).
package com.arthenica.mobileffmpeg;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
