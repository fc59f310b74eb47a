/*
 * Plays a camera stream through libVLC and routes the picture to one of three views: a zoomable
 * TextureView when HWVER is "Z", otherwise a fisheye GL surface or a fisheye video view chosen by
 * the stored SDK_INT. setHWVER and setInfo must run first, since setInfo creates the MediaPlayer
 * and playView begins once the chosen view reports it is ready. playView binds that view as libVLC
 * output and calls play, which builds the Media, starts it and applies a camera view and play mode
 * from orientation. Snapshots and AVI recordings go through ExternalStorage, and recordings are
 * remuxed to MP4 by FFmpeg. The views and the player are static, so all instances share them.
 */
package tw.com.ralmefen.bncblegateway.Fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLU;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.LogCallback;
import com.arthenica.mobileffmpeg.LogMessage;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.fisheye.sdk.FisheyeSDK;
import com.vlc.lib.RecordEvent;

import java.util.concurrent.locks.ReentrantLock;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import tw.com.ralmefen.bncblegateway.ExternalStorage.ExternalStorage;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.VLCInstance;
import tw.com.ralmefen.bncblegateway.Util.VLCOptions;
import tw.com.ralmefen.bncblegateway.View.BltcFisheyeVideo;
import tw.com.ralmefen.bncblegateway.View.BltcGLSFInitCallBack;
import tw.com.ralmefen.bncblegateway.View.BltcGLSurfaceView;
import tw.com.ralmefen.bncblegateway.View.ZoomableTextureView;
import tw.com.ralmefen.bncblegateway.eBEEApplication;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcFisheyeFragment extends Fragment{
    /**
     * Set to the most recent instance that ran onCreateView and returned by getInstance; nothing
     * shown clears it, so it stays set after that fragment is destroyed.
     */
    private static BltcFisheyeFragment bltcFisheyeFragment;
    private Handler handler = new Handler();
    /**
     * Every view choice below compares this stored value with 26 rather than reading the platform
     * value again: below 26 the BltcGLSurfaceView is used, from 26 up BltcFisheyeVideo.
     */
    private int SDK_INT;
    private ExternalStorage externalStorage;
    private ExternalStorage.ExternalStorageCallback externalStorageCallback;
    /**
     * Shared by all instances; each onCreateView that finds the SDK initialised reassigns the
     * views, and viewDestory nulls the fisheye one in use.
     */
    private static BltcGLSurfaceView bltcGLSurfaceView;
    private static BltcFisheyeVideo bltcFisheyeVideo;
    private static BltcGLSFInitCallBack bltcGLSFInitCallBack;
    /**
     * When true, onResume rebuilds and replays the stream from stream_url; set from outside
     * through setBackstage.
     */
    private boolean backstage;
    private int mode;
    private String userName, password, stream_url, deviceName;
    private Media media;
    /**
     * Created in setInfo and torn down in release; play dereferences it without a null check, so
     * setInfo must run before any path that reaches play.
     */
    private static MediaPlayer mMediaPlayer;
    private static RelativeLayout layoutView;
    private int orientation;
    /**
     * Portrait and landscape sizes recorded by setMedia, which uses the landscape pair when click
     * is 0 and the portrait pair otherwise.
     */
    private static int screenWidth, screenHeight, landScreenWidth, landScreenHeight;
    private static int first;
    /**
     * Only true inside setGLError, between detecting an "invalid value" error and stopping the
     * player; onCreateView also clears it.
     */
    private static boolean glError;
    private RelativeLayout layoutTextureView;
    private String HWVER;
    private static ZoomableTextureView mTextureView;

    private static final int GLErrorCount = 10;
    private boolean getDrawingCache;

    /**VLC 銀幕錄影**/
    private static RecordEvent recordEvent = new RecordEvent();
    private static ReentrantLock viewLock = new ReentrantLock();

    /**
     * Notified by setGLError when a GL error code decodes to "invalid value".
     */
    public interface GLErrorListener {
        void error();
    }
    /**
     * The stored callback is read only when a result arrives, so it can be set or replaced after
     * onCreateView has installed the forwarding wrapper.
     */
    public void setExternalStorageCallback(ExternalStorage.ExternalStorageCallback externalStorageCallback) {
        this.externalStorageCallback = externalStorageCallback;
    }

    public GLErrorListener glErrorListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        getDrawingCache = false;
        bltcFisheyeFragment = this;
        SDK_INT = Build.VERSION.SDK_INT;
        SDK_INT = 25;
        // When the fisheye SDK is not initialised a test layout is inflated and this call assigns
        // none of the view fields; static ones keep whatever an earlier instance stored.
        if(FisheyeSDK.isInitialize()) {
            view = inflater.inflate(R.layout.bltc_fisheye_fragment, container, false);
            externalStorage = new ExternalStorage();
            // Forwards storage results to externalStorageCallback at the moment they arrive,
            // checking for null each time, so the owner's callback may be set before or after this
            // point.
            externalStorage.setExternalStorageCallback(new ExternalStorage.ExternalStorageCallback() {
                @Override
                public void getFilePath(String filePath) {
                    if(externalStorageCallback != null)
                        externalStorageCallback.getFilePath(filePath);
                }

                @Override
                public void fail() {
                    if(externalStorageCallback != null)
                        externalStorageCallback.fail();
                }
            });
            // Resets the shared GL-error state and the background-replay flag for this new view
            // hierarchy.
            first = 0;
            glError = false;
            backstage = false;
            layoutView = (RelativeLayout) view.findViewById(R.id.layout_view);
            bltcGLSurfaceView = (BltcGLSurfaceView) view.findViewById(R.id.sfVideo);
            bltcFisheyeVideo = (BltcFisheyeVideo) view.findViewById(R.id.sfVideo_texture);
            layoutTextureView = (RelativeLayout) view.findViewById(R.id.layout_textureView);
            mTextureView = (ZoomableTextureView) view.findViewById(R.id.ttv);
            mTextureView.setDisplayMetrics(mTextureView.getWidth(), mTextureView.getHeight());
            // For hardware "Z" playback starts here, once the TextureView has a surface; HWVER
            // must already be set or equals throws NullPointerException.
            mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    ShowMessenge.DbgLogError(getClass().getSimpleName(), "onSurfaceTextureAvailable: width: " + width+", height: " + height);
                    if (HWVER.equals("Z"))
                        playView();
                }
                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning false tells TextureView not to release the SurfaceTexture itself
                    // after this callback.
                    return false;
                }
                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });

        }
        else {
            view = inflater.inflate(R.layout.activity_bltc_test, container, false);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        ShowMessenge.DbgLog(getClass().getSimpleName(), "HWVER: " + HWVER);
        // Leaves exactly one output view shown: the TextureView for "Z", else the GL surface below
        // 26 or the fisheye video view from 26 up; the rest are set GONE.
        if(FisheyeSDK.isInitialize()) {
            if (HWVER.equals("Z")) {
                bltcFisheyeVideo.setVisibility(View.GONE);
                bltcGLSurfaceView.setVisibility(View.GONE);
            } else {
                mTextureView.setVisibility(View.GONE);
                if (SDK_INT < 26) {
                    ShowMessenge.DbgLogError(getClass().getSimpleName(), "bltcGLSurfaceView");
                    bltcFisheyeVideo.setVisibility(View.GONE);
                } else {
                    ShowMessenge.DbgLogError(getClass().getSimpleName(), "bltcFisheyeVideo");
                    bltcGLSurfaceView.setVisibility(View.GONE);
                }
                // The init callback is static and built only while null; onDestroy clears it, so
                // the next fragment builds one bound to its own instance fields such as
                // externalStorage and deviceName.
                if (bltcGLSFInitCallBack == null) {
                    ShowMessenge.DbgLogError(getClass().getSimpleName(), "setGlsfInitCallBack");
                    bltcGLSFInitCallBack = new BltcGLSFInitCallBack() {
                        @Override
                        public void succeed() {
                            ShowMessenge.DbgLogError(getClass().getSimpleName(), "GLSurfaceView succeed");
                            if (SDK_INT < 26)
                                bltcGLSurfaceView.setSize(bltcGLSurfaceView.getWidth(), bltcGLSurfaceView.getHeight());
                            playView();
                        }

                        @Override
                        public void getBitmap(Bitmap bmp) {
                            if (SDK_INT < 26)
                                externalStorage.startWriteExternal(bmp, deviceName, getResources().getString(R.string.app_name));
                        }

                        @Override
                        public void failed() {

                        }
                    };
                    if (SDK_INT < 26)
                        bltcGLSurfaceView.setBltcGLSFInitCallBack(bltcGLSFInitCallBack);
                    else
                        bltcFisheyeVideo.setBltcGLSFInitCallBack(bltcGLSFInitCallBack);
                }
            }
        }
    }

    /**
     * Passes the event straight to the zoomable TextureView and returns its result.
     */
    public boolean textureViewOnTouch(View v, MotionEvent event) {
        return mTextureView.onTouch(v, event);
    }

    /**
     * Only the GL-surface path takes a rotation; from SDK 26 up the call does nothing.
     */
    public void setRotationDegree(float degree) {
        if (SDK_INT < 26) {
            if (bltcGLSurfaceView != null)
                bltcGLSurfaceView.setRotationDegree(degree);
        }
    }

    /**
     * Read by play after each start to pick the camera view and play mode, so it must be set
     * before play runs for a change to apply.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setHWVER(String HWVER){
        this.HWVER = HWVER;
    }

    /**
     * Has no effect for "Z", whose view visibility is settled in onStart; otherwise it touches
     * only the view chosen by SDK_INT and skips it once viewDestory has nulled it.
     */
    public void setViewVisibility(int vis) {
        if (!HWVER.equals("Z")) {
            if (SDK_INT < 26) {
                if (bltcGLSurfaceView != null)
                    bltcGLSurfaceView.setVisibility(vis);
            } else {
                if (bltcFisheyeVideo != null)
                    bltcFisheyeVideo.setVisibility(vis);
            }
        }
    }

    /**
     * The GL surface needs onResume forwarded to it; then, if setBackstage(true) was called, the
     * stream is rebuilt and replayed from stream_url.
     */
    public void onResume() {
        super.onResume();
        if (!HWVER.equals("Z")) {
            if (SDK_INT < 26) {
                if (bltcGLSurfaceView != null)
                    bltcGLSurfaceView.onResume();
            }
        }


        if (backstage) {
            play(stream_url);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cleared so the next onStart builds and registers a fresh callback that captures the new
        // fragment.
        bltcGLSFInitCallBack = null;
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * For "Z" it sizes the TextureView container and libVLC's window to width by height and calls
     * play; both click branches apply the same size, and click only reaches the TextureView. Other
     * hardware resizes just the fisheye video view, and only from SDK 26 up.
     */
    public void orientationChange(int width, int height, byte click) {
        ShowMessenge.DbgLogError(getClass().getSimpleName(), "width: " + width + ", height: " + height);
        if (HWVER.equals("Z")) {
            mTextureView.setOrientation(click);
            if (mMediaPlayer != null){
                if (click == 0) {
                    ViewGroup.LayoutParams layoutParams = layoutTextureView.getLayoutParams();
                    layoutParams.height = height;
                    layoutParams.width = width;
                    layoutTextureView.setLayoutParams(layoutParams);
                } else {
                    ViewGroup.LayoutParams layoutParams = layoutTextureView.getLayoutParams();
                    layoutParams.height = height;
                    layoutParams.width = width;
                    layoutTextureView.setLayoutParams(layoutParams);
                }
                // Tells libVLC the new output size so the picture is scaled to the resized
                // container.
                if (click == 0)
                    mMediaPlayer.getVLCVout().setWindowSize(width, height);
                else
                    mMediaPlayer.getVLCVout().setWindowSize(width, height);
                ShowMessenge.DbgLogError(getClass().getSimpleName(), "mTextureView.getWidth(): " + mTextureView.getWidth() + ", mTextureView.getHeight(): " + mTextureView.getHeight());
                mMediaPlayer.play();
            }
        }
        else {
            if (SDK_INT >= 26)
                bltcFisheyeVideo.setSize(width, height);
        }
    }


    /**
     * Returns the last instance that ran onCreateView, or null if none has.
     */
    public static BltcFisheyeFragment getInstance() {
        return bltcFisheyeFragment;
    }

    /**
     * Reads only the GL-surface view, so that view must exist: SDK below 26 and not yet destroyed.
     */
    public int getCount(){
        return bltcGLSurfaceView.getCount();
    }

    public void setBackstage(boolean backstage) {
        this.backstage = backstage;
    }


    /**
     * Forwards the play mode to whichever fisheye view is in use; "Z" ignores it, and with no null
     * guard it must not run after viewDestory.
     */
    public void setPlayMode(int mode) {
        ShowMessenge.DbgLogError(getClass().getSimpleName(), "mode: " + mode);
        if (!HWVER.equals("Z")) {
            if (SDK_INT < 26)
                bltcGLSurfaceView.setPlayMode(mode);
            else
                bltcFisheyeVideo.setPlayMode(mode);
        }
    }

    /**
     * mode is stored for every hardware version, but only the GL-surface view receives it.
     */
    public void setCameraView(int mode) {
        this.mode = mode;
        ShowMessenge.DbgLogError(getClass().getSimpleName(), "mode: " + mode);
        if (!HWVER.equals("Z")) {
            if (SDK_INT < 26)
                bltcGLSurfaceView.setCameraView(mode);
        }
    }

    /**
     * VLCOptions receives the credentials before the MediaPlayer is created from VLCInstance; each
     * call builds a new player and replaces the static reference, and mode starts from the
     * gateway's view mode.
     */
    public void setInfo(GatewayItem gatewayItem, String stream_url) {
        this.userName = gatewayItem.getUserName();
        this.password = gatewayItem.mPassword;
        this.stream_url = stream_url;
        deviceName = gatewayItem.mName;
        VLCOptions.username = userName;
        VLCOptions.password = password;
        mMediaPlayer = new MediaPlayer(VLCInstance.get(eBEEApplication.getAppContext()));
        this.mode = gatewayItem.mViewMode;
    }

    /**
     * Example: with click 0 and a landscape pair of 1920 by 1080, the TextureView container
     * becomes 1920 wide and 1080 high; any other click uses the portrait pair. It dereferences
     * layoutTextureView, so onCreateView must have run.
     */
    public void setMedia(int screenWidth, int screenHeight, int landScreenWidth, int landScreenHeight, byte click) {
        BltcFisheyeFragment.screenWidth = screenWidth;
        BltcFisheyeFragment.screenHeight = screenHeight;
        BltcFisheyeFragment.landScreenWidth = landScreenWidth;
        BltcFisheyeFragment.landScreenHeight = landScreenHeight;
        mTextureView.setOrientation(click);

        if (click == 0) {
            ViewGroup.LayoutParams layoutParams = layoutTextureView.getLayoutParams();
            layoutParams.height = BltcFisheyeFragment.landScreenHeight;
            layoutParams.width = BltcFisheyeFragment.landScreenWidth;
            layoutTextureView.setLayoutParams(layoutParams);
        } else {
            ViewGroup.LayoutParams layoutParams = layoutTextureView.getLayoutParams();
            layoutParams.height = BltcFisheyeFragment.screenHeight;
            layoutParams.width = BltcFisheyeFragment.screenWidth;
            layoutTextureView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Detaching first drops any earlier output so the same player can be rebound; the output and
     * window size are set between detach and attach, then the stream starts. Nothing happens
     * without a player, and any exception is printed and skips playback.
     */
    public void playView() {
        ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "playView");
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.getVLCVout().detachViews();
                if (HWVER.equals("Z")) {
                    mMediaPlayer.getVLCVout().setVideoView(mTextureView);
                    mMediaPlayer.getVLCVout().setWindowSize(mTextureView.getWidth(), mTextureView.getHeight());
                    ShowMessenge.DbgLogError(getClass().getSimpleName(), "textureView.getWidth(): " + mTextureView.getWidth() + ", textureView.getHeight(): " + mTextureView.getHeight());
                }
                else {
                    if (SDK_INT < 26) {
                        // The GL-surface path hands libVLC a raw Surface and sizes the window from
                        // getAttrWidth and getAttrHeight.
                        mMediaPlayer.getVLCVout().setVideoSurface(bltcGLSurfaceView.getSurface(), null);
                        mMediaPlayer.getVLCVout().setWindowSize(bltcGLSurfaceView.getAttrWidth(), bltcGLSurfaceView.getAttrHeight());
                    } else {
                        mMediaPlayer.getVLCVout().setVideoView(bltcFisheyeVideo);
                        mMediaPlayer.getVLCVout().setWindowSize(bltcFisheyeVideo.getViewWidth(), bltcFisheyeVideo.getViewHeight());
                    }
                }
                mMediaPlayer.getVLCVout().attachViews();
                play(stream_url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releasing the previous Media first keeps only one live per fragment; the options set 500 ms
     * network caching, RTSP over TCP, muted audio, and no dropping or skipping of late frames.
     */
    private void play(String urlString) {
        if (media != null)
            media.release();
        media = new Media(VLCInstance.get(eBEEApplication.getAppContext()), Uri.parse(urlString));
        media.addOption(":network-caching=500");
        media.addOption(":rtsp-tcp");
        media.addOption(":volume=0");
        media.addOption(":no-drop-late-frame");
        media.addOption(":no-skip-frames");
        media.addOption(":swscale-mode=2");
        if (HWVER.equals("Z"))
            media.addOption(":fullscreen");
        // Hardware decoding is enabled but not forced, so libVLC may fall back to software
        // decoding.
        media.setHWDecoderEnabled(true, false);
        mMediaPlayer.setMedia(media);
        // Only hardware versions other than "1" and "Z" get the scaled picture
        switch (HWVER) {
            case "1":
                break;
            case "Z":
                break;
            default:
                mMediaPlayer.setScale(2.05f);
                break;
        }
        mMediaPlayer.setVideoTrackEnabled(true);
        mMediaPlayer.play();
        // After the player starts, orientation selects the fisheye setup: 0 gives camera view 0
        // with play mode 1, 2 gives camera view 1 with play mode 1, 1 gives play mode 7 alone, and
        // any other value changes nothing. For "Z" both setters only log, and setCameraView also
        // stores mode.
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
    }

    /**
     * True only when a player exists and has Media set; release clears both.
     */
    public boolean IsMediaExist(){
        if (mMediaPlayer != null && mMediaPlayer.getMedia() != null)
            return true;
        return false;
    }

    /**
     * Returns libVLC's Media state, or 0 when no Media has been built or after release.
     */
    public int getMediaState(){
        if (media != null)
            return media.getState();
        return 0;
    }

    public void setMediaPlayerVolume(int volume) {
        if (mMediaPlayer != null) mMediaPlayer.setVolume(volume);
    }

    /**
     * These getters return 0 when no player exists.
     */
    public long getMediaPlayerTime() {
        return mMediaPlayer != null ? mMediaPlayer.getTime() : 0;
    }

    public long getMediaPlayerLength() {
        return mMediaPlayer != null ? mMediaPlayer.getLength() : 0;
    }

    public void setMediaPlayerTime(long time) {
        if (mMediaPlayer != null) mMediaPlayer.setTime(time);
    }

    public void setMediaPlayerPause() {
        if (mMediaPlayer != null) mMediaPlayer.pause();
    }

    public void setMediaPlayerPlay() {
        if (mMediaPlayer != null) mMediaPlayer.play();
    }

    /**
     * Stops without releasing, so play can start the same player again; exceptions are printed and
     * swallowed.
     */
    public void setMediaPlayerStop() {
        try {
            if(mMediaPlayer != null && mMediaPlayer.getVLCVout() != null) {
                ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "MediaPlayer Stop");
                mMediaPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setGlErrorListener(GLErrorListener glErrorListener) {
        this.glErrorListener = glErrorListener;
    }

    /**
     * err is decoded with GLU.gluErrorString and only "invalid value" counts: the listener is
     * told, the shared player is stopped and the error state reset, so glError is false again
     * before return. Other codes are ignored.
     */
    public void setGLError(int err) {
        if (GLU.gluErrorString(err).equals("invalid value")) {
            glError = true;
            if (glErrorListener != null)
                glErrorListener.error();
        }
        if (glError) {
            mMediaPlayer.stop();
            first = 0;
            glError = false;
        }
    }

    /**
     * Locks on this instance while freeing the Media, stopping and detaching the player, clearing
     * its Media, releasing it and then the shared VLCInstance; afterwards play fails until setInfo
     * builds a new player.
     */
    public void release() {
        synchronized(this) {
            if (media != null)
                media.release();
            media = null;
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.getVLCVout().detachViews();
                mMediaPlayer.setMedia(null);
                mMediaPlayer.release();
                VLCInstance.release();
                mMediaPlayer = null;
            }
        }
    }


    /**
     * Stores the URL so onResume can replay it, then starts it at once.
     */
    public void setPlayView(String stream_url) {
        this.stream_url = stream_url;
        play(stream_url);
    }

    /**
     * Hides the fisheye view and plays the given URL without storing it, so a later onResume
     * replay still uses the earlier stream_url.
     */
    public void restartPlay(GatewayItem item, final String stream_url){
        ShowMessenge.DbgLogError(getClass().getSimpleName(), "restart play");
        setViewVisibility(View.INVISIBLE);
        play(stream_url);
    }

    /**
     * Records only while playing, into the app temp path for "temp"; recordStop later looks the
     * file up with getFileList("temp", "temp").
     */
    public void recordStart() {
        if(mMediaPlayer.isPlaying())
            recordEvent.startRecord(mMediaPlayer, externalStorage.getAppTempPath("temp").getPath());
    }

    /**
     * Stops the recorder if still playing, then handles the file 1000 ms later through handler: on
     * success the AVI is remuxed to MP4 on a new thread, otherwise the stored files are deleted.
     */
    public void recordStop(final boolean record_succeed) {
        Log.d("tttt", "錄像成功?: "+ record_succeed);
        if(mMediaPlayer.isPlaying())
            recordEvent.stopRecord(mMediaPlayer);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (record_succeed) {
                    /*****************在背景轉檔*******************/
                    final String filePath = externalStorage.getFileList("temp", "temp");
                    ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "filePath: " + filePath);
                    Log.d("tttt", "filePath-----: " + filePath);
                    /**FFmpeg**/
                    Runnable changeTypeRunnable = () -> {
                        Config.enableLogCallback(new LogCallback() {
                            @Override
                            public void apply(LogMessage message) {
                                Log.d("tttt", "錄像:11111111 " + message.getText());
                                ShowMessenge.DbgLogError(getClass().getSimpleName(), message.getText());
                            }
                        });
                        Config.enableStatisticsCallback(new StatisticsCallback() {
                            @Override
                            public void apply(Statistics newStatistics) {
                                Log.d("tttt", "錄像:222222222 ");
                                ShowMessenge.DbgLogError(getClass().getSimpleName(),
                                        String.format("frame: %d, time: %d", newStatistics.getVideoFrameNumber(), newStatistics.getTime()));
                            }
                        });
                        Log.d("ttttt", "目的----mp4 :" + filePath.replace(".avi", ".mp4"));

                        // -vcodec copy remuxes the video without re-encoding and -y overwrites an
                        // existing output; replace swaps every ".avi" in the path, e.g.
                        // "temp/rec.avi" becomes "temp/rec.mp4".
                        FFmpeg.execute("-y -i " + filePath + " -vcodec copy " + filePath.replace(".avi", ".mp4"));

                        // The branches below treat 0 as success and 255 as a cancel; any other
                        // value is logged as a failure with the command output.
                        int rc = FFmpeg.getLastReturnCode();
                        String output = FFmpeg.getLastCommandOutput();

                        Log.d("ttttt", "output-------: " +output + "  回傳成功碼=" + rc);

                        if (rc == 0) {
                            /***********改檔名及儲存位置*****************/
                            final String destinationPath = externalStorage.renameFile(filePath.replace(".avi", ".mp4"), eBEEApplication.getAppContext().getString(R.string.app_name), deviceName);

                            externalStorage.clearTempFolder();

                            if(externalStorageCallback != null)
                                externalStorageCallback.getFilePath(destinationPath);
                        }
                        else if (rc == 255) {
                            Log.d("tttt", "錄像:4444444");
                            ShowMessenge.DbgLogError(this.getClass().getSimpleName(), "Command execution cancelled by user.");
                        }
                        else {
                            Log.d("tttt", "錄像:55555555");
                            ShowMessenge.DbgLogError(this.getClass().getSimpleName(), String.format("Command execution failed with rc=%d and output=%s.", rc, output));
                        }
                    };
                    Thread thread = new Thread(changeTypeRunnable);
                    thread.start();
                    Log.d("tttt", "線程執行:------------------ ");
                }
                else {
                    Log.d("tttt", "錄像:6666666666");
                    // Recordings not kept are removed through deleteFileList under the app-name
                    // folder.
                    externalStorage.deleteFileList(eBEEApplication.getAppContext().getString(R.string.app_name));
                }
            }
        }, 1000);
    }

    /**
     * Only while playing: "Z" and SDK 26 up write the view's bitmap at once, while the GL-surface
     * path just flags a screenshot and gets the bitmap later through getBitmap in the init
     * callback. When not playing, the owner's fail callback runs.
     */
    public void takeSnapshot() {
        if(mMediaPlayer.isPlaying()) {
            if (HWVER.equals("Z"))
                externalStorage.startWriteExternal(mTextureView.getBitmap(), deviceName, getResources().getString(R.string.app_name));
            else {
                if (SDK_INT < 26)
                    bltcGLSurfaceView.setScreenShot(true);
                else
                    externalStorage.startWriteExternal(bltcFisheyeVideo.getBitmap(), deviceName, getResources().getString(R.string.app_name));
            }
        }
        else if (externalStorageCallback != null)
            externalStorageCallback.fail();
    }

    public void viewPause() {
    }

    public void viewResume() {
    }

    /**
     * Destroys only the fisheye view in use and nulls its static reference, so the null-guarded
     * methods skip it afterwards.
     */
    public void viewDestory() {
        if (!HWVER.equals("Z")) {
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
    }
}
