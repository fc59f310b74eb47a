/*
 * Plays a network stream through libVLC into a fisheye rendering view and sets that view's
 * projection from the stored orientation. onCreateView picks one of two views by SDK_INT and hands
 * it a static init callback. When the view reports success, playView builds a player bound to that
 * view, and play loads the URL stored by setMedia. The player, media, URL and orientation are
 * static, so getInstance and the control methods reach the most recent setup. release frees the
 * player, the media and the shared VLC instance.
 */
package tw.com.ralmefen.bncblegateway.Fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLU;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.fisheye.sdk.FisheyeSDK;

import java.util.ArrayList;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.VLCInstance;
import tw.com.ralmefen.bncblegateway.View.BltcFisheyeVideo;
import tw.com.ralmefen.bncblegateway.View.BltcGLSFInitCallBack;
import tw.com.ralmefen.bncblegateway.View.BltcGLSurfaceView;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcVideoFragment extends Fragment {
    private static BltcVideoFragment videoFragment;
    private BltcGLSurfaceView bltcGLSurfaceView;
    private BltcFisheyeVideo bltcFisheyeVideo;

    private static BltcGLSFInitCallBack bltcGLSFInitCallBack;
    private static String stream_url;
    private static int orientation = 0, playMode = 0, first = 0;
    /**
     * Kept after play so that getMediaState can read it; play releases the previous media before
     * building the next one.
     */
    private static Media media;
    private static MediaPlayer mMediaPlayer;

    /**
     * Read by play: setHWVER must be called first, because a switch on a null String throws, and
     * play then logs the error and playback doesn't start.
     */
    private String HWVER;

    private static int SDK_INT = 0;

    private static boolean glError = false;
    /**
     * Holds the MANUFACTURER-MODEL strings that get hardware decoding; getPhone fills it on each
     * view creation.
     */
    private ArrayList<String> HWPhone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        videoFragment = this;
        HWPhone = new ArrayList<>();
        getPhone();
        SDK_INT = Build.VERSION.SDK_INT;
        // overridden so the GLSurfaceView path is always used
        SDK_INT = 25;
        // Without an initialised FisheyeSDK, a different layout is returned and no view lookup or
        // callback setup happens, so both player views stay null.
        if (!FisheyeSDK.isInitialize())
            return inflater.inflate(R.layout.activity_bltc_test, container, false);

        View view = inflater.inflate(R.layout.bltc_video_fragment, container, false);

        bltcGLSurfaceView = (BltcGLSurfaceView) view.findViewById(R.id.player);

        bltcFisheyeVideo = (BltcFisheyeVideo) view.findViewById(R.id.player_texture);

        if (SDK_INT < 26)
            bltcFisheyeVideo.setVisibility(View.GONE);
        else
            bltcGLSurfaceView.setVisibility(View.GONE);

        // The callback is built only while the static field is null and is attached to every
        // created view. onDestroy clears it so that the next fragment builds a new one.
        if (bltcGLSFInitCallBack == null) {
            ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "setGlsfInitCallBack");
            // When the chosen view reports its GL setup done, playback is started on it; failed
            // and getBitmap do nothing.
            bltcGLSFInitCallBack = new BltcGLSFInitCallBack() {
                @Override
                public void succeed() {
                    ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "GLSurfaceView succeed");
                    playView();
                }

                @Override
                public void failed() {

                }

                @Override
                public void getBitmap(Bitmap bitmap) {

                }
            };
        }
        if (SDK_INT < 26)
            bltcGLSurfaceView.setBltcGLSFInitCallBack(bltcGLSFInitCallBack);
        else
            bltcFisheyeVideo.setBltcGLSFInitCallBack(bltcGLSFInitCallBack);
        return view;
    }

    public void viewResume() {

    }

    public void viewPause() {

    }

    /**
     * Destroys only the view on the active branch and nulls it; the player is left alone, and
     * release handles it.
     */
    public void viewDestory() {
        if (SDK_INT < 26) {
            if (bltcGLSurfaceView != null) {
                bltcGLSurfaceView.destroy();
                bltcGLSurfaceView = null;
            }
        } else {
            if (bltcFisheyeVideo != null) {
                bltcFisheyeVideo.destroy();
                bltcFisheyeVideo = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The GLSurfaceView is resumed along with the fragment, on the GL path only.
        if (SDK_INT < 26) {
            if (bltcGLSurfaceView != null) {
                bltcGLSurfaceView.onResume();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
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
        bltcGLSFInitCallBack = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    public void setRotationDegree(float rotationDegree) {
        if (SDK_INT < 26) {
            if (bltcGLSurfaceView != null)
                bltcGLSurfaceView.setRotationDegree(rotationDegree);
        }

    }

    public void orientationChange(int width, int height) {
        ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "width: " + width + ", height: " + height);
        // Resizing applies only to the SDK 26+ view; on the GL path this only logs the size.
        if (SDK_INT >= 26) {
            bltcFisheyeVideo.setSize(width, height);
        }
    }

    public static BltcVideoFragment getInstance() {
        return videoFragment;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public static void setMedia(String url, int playMode) {
        stream_url = url;
        BltcVideoFragment.playMode = playMode;
    }

    /**
     * Forwards the mode to whichever view is active, and expects that view to be non-null.
     */
    public void setPlayMode(int mode) {
        if (SDK_INT < 26) {
            bltcGLSurfaceView.setPlayMode(mode);
        } else {
            bltcFisheyeVideo.setPlayMode(mode);
        }
    }

    public void setHWVER(String hwver) {
        HWVER = hwver;
    }

    public void setCameraView(int mode) {
        if (SDK_INT < 26) {
            bltcGLSurfaceView.setCameraView(mode);
        }
    }

    /**
     * On the GL path, video goes to the view's Surface, sized by its attribute width and height;
     * on the other path, it goes to the view itself at its view size. Exceptions are printed and
     * stop the setup.
     */
    public void playView() {
        try {
            VLCInstance.restart(eBEEApplication.getAppContext());
            mMediaPlayer = new MediaPlayer(VLCInstance.get(eBEEApplication.getAppContext()));


            mMediaPlayer.getVLCVout().detachViews();
            if (SDK_INT < 26) {
                mMediaPlayer.getVLCVout().setVideoSurface(bltcGLSurfaceView.getSurface(), null);
                mMediaPlayer.getVLCVout().setWindowSize(bltcGLSurfaceView.getAttrWidth(), bltcGLSurfaceView.getAttrHeight());
            } else {
                mMediaPlayer.getVLCVout().setVideoView(bltcFisheyeVideo);
                mMediaPlayer.getVLCVout().setWindowSize(bltcFisheyeVideo.getViewWidth(), bltcFisheyeVideo.getViewHeight());
            }
            mMediaPlayer.getVLCVout().attachViews();

            play(stream_url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void play(String url) {
        try {
            if (media != null)
                media.release();
            media = new Media(VLCInstance.get(eBEEApplication.getAppContext()), Uri.parse(url));
            media.addOption(":fullscreen");
            media.addOption(":volume=0");
            media.addOption(":network-caching=5000");
            media.addOption(":no-drop-late-frame");
            media.addOption(":no-skip-frames");
            // Hardware decoding is enabled only for models listed in HWPhone; every other model
            // decodes in software.
            if (checkPhone())
                media.setHWDecoderEnabled(true, false);
            else
                media.setHWDecoderEnabled(false, false);
            mMediaPlayer.setMedia(media);
            // Hardware versions "1" and "Z" keep the player's default aspect and scale; any other
            // value gets a 5:3 aspect at scale 2.08.
            switch (HWVER) {
                case "1":
                case "Z":
                    break;
                default:
                    mMediaPlayer.setAspectRatio("5:3");
                    mMediaPlayer.setScale(2.08F);
                    break;
            }

            mMediaPlayer.setVideoTrackEnabled(true);
            mMediaPlayer.play();
            // After playback starts, orientation 0 gives camera view 0 with play mode 1, 1 gives
            // play mode 7 alone, and 2 gives camera view 1 with play mode 1; other values leave
            // the view unchanged.
            switch (orientation) {
                case 0:
                    setCameraView(0);
                    setPlayMode(1);
                    break;
                case 1:
                    setPlayMode(7);
                    break;
                case 2:
                    setCameraView(1);
                    setPlayMode(1);
                    break;
            }
        } catch (Exception e) {
            ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "e: " + e.getMessage());
        }
    }

    /**
     * Counts calls up to a ceiling: starting from 0, four calls bring first to 4 and later calls
     * leave it there; setGLError resets it to 0.
     */
    public void getGLError() {
        if (first <= 3)
            first++;
    }

    /**
     * Stops the player when GLU describes the code as "invalid value"; the flag is set and cleared
     * within the same call, so it never carries over between calls.
     */
    public void setGLError(int error) {
        if (GLU.gluErrorString(error).equals("invalid value"))
            glError = true;
        if (glError) {
            mMediaPlayer.stop();
            first = 0;
            glError = false;
        }
    }

    /**
     * Reads the static media that play keeps; returns 0 before the first play and after release.
     */
    public int getMediaState() {
        if (media != null)
            return media.getState();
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
     * Runs under this fragment's lock, so two calls on it can't interleave. It stops and detaches
     * the player, clears its media, releases it and the shared VLC instance, and leaves both
     * statics null so the control methods do nothing.
     */
    public void release() {
        synchronized (this) {
            if (media != null)
                media.release();
            media = null;
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.getVLCVout().detachViews();
                mMediaPlayer.setMedia(null);
                mMediaPlayer.release();
                // The shared VLC instance is released along with the player; playView calls
                // restart before it builds the next player.
                VLCInstance.release();
                mMediaPlayer = null;
            }
        }
    }

    public void setPlayView(String stream_url) {
        this.stream_url = stream_url;
        play(stream_url);
    }

    private void getPhone() {
        HWPhone.add("OPPO-CPH1607");
    }

    private Boolean checkPhone() {
        // Example: manufacturer OPPO and model CPH1607 give "OPPO-CPH1607", which equals the
        // listed entry; the comparison is exact and case-sensitive.
        String phoneMode = Build.MANUFACTURER + "-" + Build.MODEL;
        for (int i = 0; i < HWPhone.size(); i++)
            if (phoneMode.equals(HWPhone.get(i)))
                return true;

        return false;
    }
}
