// Stand-in for com.vlc.lib RecordEvent (not served); records through libvlc's MediaPlayer.record.
package com.vlc.lib;

import org.videolan.libvlc.MediaPlayer;

/**
 * Starts and stops libvlc recording the stream being played into a folder.
 */
public class RecordEvent {
    /**
     * Records what mediaPlayer plays into a new file in dirPath. Returns false when libvlc refuses.
     */
    public boolean startRecord(MediaPlayer mediaPlayer, String dirPath) {
        return mediaPlayer.record(dirPath);
    }

    /**
     * Ends the recording and closes its file.
     */
    public boolean stopRecord(MediaPlayer mediaPlayer) {
        return mediaPlayer.record(null);
    }
}
