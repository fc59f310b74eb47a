// Stand-in for com.arthenica:mobile-ffmpeg LogMessage (not served).
package com.arthenica.mobileffmpeg;

/**
 * One line of FFmpeg's log.
 */
public class LogMessage {
    private final String text;

    public LogMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
