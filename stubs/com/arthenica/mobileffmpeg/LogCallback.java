// Stand-in for com.arthenica:mobile-ffmpeg LogCallback (not served).
package com.arthenica.mobileffmpeg;

public interface LogCallback {
    void apply(LogMessage message);
}
