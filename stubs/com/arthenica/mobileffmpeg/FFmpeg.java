// Stand-in for com.arthenica:mobile-ffmpeg FFmpeg (not served; no transcoder here: every command fails).
package com.arthenica.mobileffmpeg;

/**
 * Runs FFmpeg commands. There is no FFmpeg here, so a command does nothing: the callbacks hear
 * that, and the return code is 1 (failed).
 */
public class FFmpeg {
    private static final int RETURN_CODE_FAILED = 1;

    private static int lastReturnCode = 0;
    private static String lastCommandOutput = "";

    /**
     * Blocks until the command ends and returns its return code.
     */
    public static synchronized int execute(String command) {
        String output = "ffmpeg is not available, not run: " + command;
        LogCallback logCallback = Config.getLogCallback();
        if (logCallback != null) {
            logCallback.apply(new LogMessage(output));
        }
        StatisticsCallback statisticsCallback = Config.getStatisticsCallback();
        if (statisticsCallback != null) {
            statisticsCallback.apply(new Statistics(0, 0));
        }
        lastCommandOutput = output;
        lastReturnCode = RETURN_CODE_FAILED;
        return lastReturnCode;
    }

    public static synchronized int getLastReturnCode() {
        return lastReturnCode;
    }

    public static synchronized String getLastCommandOutput() {
        return lastCommandOutput;
    }
}
