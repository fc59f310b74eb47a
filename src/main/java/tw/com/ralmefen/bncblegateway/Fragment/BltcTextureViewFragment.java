/*
 * Plays a network stream through libVLC onto a TextureView. onResume installs a surface listener.
 * When the surface becomes available, playView builds a player, binds its output to the surface at
 * the view's current size and plays the URL stored by setMedia. Destroying the surface releases
 * that player. The fragment and player are static fields, so getInstance and the control methods
 * reach the most recently created fragment and its single player.
 */
package tw.com.ralmefen.bncblegateway.Fragment;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.VLCInstance;
import tw.com.ralmefen.bncblegateway.View.BltcGLSFInitCallBack;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcTextureViewFragment extends Fragment {
    /**
     * Set in onCreateView, so getInstance returns the fragment of the most recently created view,
     * and null before any view exists.
     */
    private static BltcTextureViewFragment textureViewFragment;
    private TextureView textureView;
    private static int first = 0;
    private static BltcGLSFInitCallBack bltcGLSFInitCallBack;
    private static int orientation = 0, playMode = 0;
    private static String stream_url;
    private static boolean glError = false;
    private static int SDK_INT = 0;

    private static Media media;
    /**
     * Static, so every instance's control methods act on one player; it is null until playView
     * runs and null again after release.
     */
    private static MediaPlayer mMediaPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bltc_textureview_fragment, container, false);
        textureViewFragment = this;
        textureView = (TextureView) view.findViewById(R.id.textureView);

        return view;
    }

    public static BltcTextureViewFragment getInstance() {
        return textureViewFragment;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setRotationDegree(float rotationDegree) {
    }

    /**
     * Must run before the surface becomes available, because playView reads stream_url at that
     * moment.
     */
    public static void setMedia(String url, int playMode) {
        stream_url = url;
        BltcTextureViewFragment.playMode = playMode;
    }

    public void setPlayMode(int mode) {
    }

    public void setCameraView(int mode) {

    }

    /**
     * Called by the surface listener once the texture exists; any setup exception is printed and
     * playback doesn't start.
     */
    public void playView() {
        try {
            VLCInstance.restart(eBEEApplication.getAppContext());
            mMediaPlayer = new MediaPlayer(VLCInstance.get(eBEEApplication.getAppContext()));


            mMediaPlayer.getVLCVout().detachViews();
            mMediaPlayer.getVLCVout().setVideoSurface(textureView.getSurfaceTexture());
            // Uses the view's size when the surface appears; onSurfaceTextureSizeChanged is empty,
            // so later size changes don't reach the player.
            mMediaPlayer.getVLCVout().setWindowSize(textureView.getWidth(), textureView.getHeight());
            mMediaPlayer.getVLCVout().attachViews();

            play(stream_url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the media muted, with a 5000 ms network cache and no frame dropping or skipping, then
     * starts playback; failures are logged, not thrown.
     */
    private void play(String url) {
        try {
            media = new Media(VLCInstance.get(eBEEApplication.getAppContext()), Uri.parse(url));
            media.addOption(":fullscreen");
            media.addOption(":volume=0");
            media.addOption(":network-caching=5000");
            media.addOption(":no-drop-late-frame");
            media.addOption(":no-skip-frames");
            media.setHWDecoderEnabled(false, false);
            mMediaPlayer.setMedia(media);
            mMediaPlayer.setAspectRatio("5:3");
            // The media is released right after setMedia and the field is cleared, so release
            // normally finds it null, and getMediaState asks the player for its media instead.
            media.release();
            media = null;

            mMediaPlayer.setVideoTrackEnabled(true);
            mMediaPlayer.play();
        } catch (Exception e) {
            ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "e: " + e.getMessage());
        }
    }

    /**
     * Returns the state of the player's current media, or 0 when there is no player or no media.
     */
    public int getMediaState() {
        if (mMediaPlayer != null && mMediaPlayer.getMedia() != null)
            return mMediaPlayer.getMedia().getState();
        else
            return 0;
    }

    public void setMediaPlayerVolume(int volume) {
        if (mMediaPlayer != null)
            mMediaPlayer.setVolume(volume);
    }

    public long getMediaPlayerTime() {
        if (mMediaPlayer != null)
            return mMediaPlayer.getTime();
        else
            return 0;
    }

    public long getMediaPlayerLength() {
        if (mMediaPlayer != null)
            return mMediaPlayer.getLength();
        else
            return 0;
    }

    public void setMediaPlayerTime(long time) {
        if (mMediaPlayer != null)
            mMediaPlayer.setTime(time);
    }

    public void setMediaPlayerPause() {
        try {
            if (mMediaPlayer != null) {
                ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "MediaPlayer Pause");
                mMediaPlayer.pause();
            }
        } catch (Exception e) {
            ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "*********Media Pause********");
            e.printStackTrace();
            ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "*********Media Pause********");
        }
    }

    public void setMediaPlayerPlay() {
        if (mMediaPlayer != null)
            mMediaPlayer.play();
    }

    public void setMediaPlayerStop() {
        try {
            // Stop is skipped when the player or its video output is missing; an exception while
            // stopping is logged with its stack trace.
            if (mMediaPlayer != null && mMediaPlayer.getVLCVout() != null) {
                ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "MediaPlayer Stop");
                mMediaPlayer.stop();
            }
        } catch (Exception e) {
            ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "*********Media Stop********");
            e.printStackTrace();
            ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "*********Media Stop********");
        }
    }

    public boolean IsMediaExist() {
        return (mMediaPlayer != null && mMediaPlayer.getMedia() != null) ? true : false;
    }

    /**
     * Detaches the output before releasing, then clears the static player, so the null-checked
     * control methods do nothing until playView builds a new player.
     */
    public void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.getVLCVout().detachViews();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (media != null) {
            media.release();
        }
        media = null;
    }

    /**
     * Stores the URL for later surface recreations and plays it on the existing player; without a
     * player, play throws internally and only logs the error.
     */
    public void setPlayView(String stream_url) {
        this.stream_url = stream_url;
        play(stream_url);
    }

    public void viewResume() {
    }

    public void viewPause() {
    }

    public void viewDestory() {
    }

    public void orientationChange(int width, int height) {
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on every resume; playback starts only from onSurfaceTextureAvailable, so a
        // new player is built each time the surface is recreated.
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                playView();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The player is freed here and a new one is built when the surface is available
                // again. Returning true lets TextureView release the SurfaceTexture itself.
                release();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
