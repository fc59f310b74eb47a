package tw.com.ralmefen.bncblegateway.UI;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fisheye.sdk.FisheyeSDK;

import org.videolan.libvlc.interfaces.IMedia;

import java.util.Locale;

import tw.com.ralmefen.bncblegateway.Bltc_eBEEFragmentActivity;
import tw.com.ralmefen.bncblegateway.Fragment.BltcVideoFragment;
import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.View.BltcVideoRenderer;
import tw.com.ralmefen.bncblegateway.httpDigest.WebAPIDigest;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

/**
 * Plays one recording of the gateway's SD card in BltcVideoFragment, started for a result by the
 * recording list with "POSITION", "HWVER", "PORT" (the web port), "FILEPATH" and "FILENAME". The
 * file is streamed over HTTP through the P2P tunnel with the media credential, as the list's
 * download does. Back returns RESULT_OK; a dropped gateway link returns RESULT_DISCONNECT, and the
 * list then shows the disconnect dialog.
 */
public class BltcPlaybackVideoActivity extends Bltc_eBEEFragmentActivity implements View.OnClickListener {

    public static final int RESULT_DISCONNECT = 999999;

    private String HWVER;
    private String filePath;
    private String fileName;
    private String stream_url;
    private int port;
    private int position;
    /**
     * True while the user has paused or the recording has ended.
     */
    private boolean pause;
    /**
     * True while the seek bar is dragged, so the timer does not move it.
     */
    private boolean seeking;
    private boolean destroy;
    private ImageView imgPlay;
    private SeekBar seekBar;
    private TextView timeTxv;
    private Handler handler = new Handler();

    /**
     * Every 500 ms: the seek bar and the time follow the player, and the end of the recording
     * shows the play icon again.
     */
    private Runnable timerRun = new Runnable() {
        @Override
        public void run() {
            if (destroy) return;
            BltcVideoFragment videoFragment = BltcVideoFragment.getInstance();
            if (videoFragment != null) {
                long length = videoFragment.getMediaPlayerLength();
                long time = videoFragment.getMediaPlayerTime();
                if (length > 0) {
                    seekBar.setMax((int) length);
                    if (!seeking) {
                        seekBar.setProgress((int) time);
                    }
                }
                timeTxv.setText(formatTime(time) + " / " + formatTime(length));
                if (videoFragment.getMediaState() == IMedia.State.Ended && !pause) {
                    pause = true;
                    imgPlay.setImageResource(R.drawable.icon_video_off);
                }
            }
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // HWVER must be present in the intent; the fragment's play() switches on it.
        position = getIntent().getIntExtra("POSITION", 0);
        eBEE_position = position;
        HWVER = getIntent().getStringExtra("HWVER");
        port = getIntent().getIntExtra("PORT", 0);
        filePath = getIntent().getStringExtra("FILEPATH");
        fileName = getIntent().getStringExtra("FILENAME");
        ShowMessenge.DbgLog(getClass().getSimpleName(), "HWVER: " + HWVER + ", file: " + filePath);

        if (FisheyeSDK.isInitialize()) {
            // Hardware "1" reconfigures the SDK radius and uses a 1530 square render size.
            // Everything else uses 1920, as the live view does.
            switch (HWVER) {
                case "1":
                    FisheyeSDK.Configuration configuration = FisheyeSDK.getConfiguration();
                    configuration.radius = 880;
                    FisheyeSDK.initialize(configuration);
                    BltcVideoRenderer.setWidthHeight(1530, 1530);
                    break;
                default:
                    BltcVideoRenderer.setWidthHeight(1920, 1920);
                    break;
            }
        }

        // The media is set before the layout creates the fragment, which starts playing once its
        // GL view is ready.
        GatewayItem gatewayItem = BltcHomeActivity.mGatewayItems.get(position);
        stream_url = getStreamUrl(gatewayItem);
        BltcVideoFragment.setMedia(stream_url, gatewayItem.mViewMode);

        setContentView(R.layout.activity_bltc_playback_video);
        BltcVideoFragment.getInstance().setHWVER(HWVER);
        BltcVideoFragment.getInstance().setOrientation(gatewayItem.mLen_V_Direct);

        ImageView imgBack = (ImageView) findViewById(R.id.image_back);
        imgBack.setOnClickListener(this);
        imgPlay = (ImageView) findViewById(R.id.image_play);
        imgPlay.setOnClickListener(this);
        TextView fileNameTxv = (TextView) findViewById(R.id.file_name);
        fileNameTxv.setText(fileName);
        timeTxv = (TextView) findViewById(R.id.play_time);
        seekBar = (SeekBar) findViewById(R.id.seek_bar_play);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                BltcVideoFragment.getInstance().setMediaPlayerTime(seekBar.getProgress());
                seeking = false;
            }
        });

        pause = false;
        seeking = false;
        destroy = false;
    }

    /**
     * The recording's URL on the web port, with the media credential of the list's download in
     * the user-info: user getUserName(), password md5("<user>:media:<password>").
     */
    private String getStreamUrl(GatewayItem gatewayItem) {
        String user = gatewayItem.getUserName();
        String password = WebAPIDigest.md5(user + ":media:" + gatewayItem.mPassword);
        return "http://" + user + ":" + password + "@" + gatewayItem.mP2PServer + port + filePath;
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.removeCallbacks(timerRun);
        handler.post(timerRun);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(timerRun);
        // Leaving the screen pauses the recording; the play button resumes it.
        if (!pause && BltcVideoFragment.getInstance().IsMediaExist()) {
            BltcVideoFragment.getInstance().setMediaPlayerPause();
            pause = true;
            imgPlay.setImageResource(R.drawable.icon_video_off);
        }
    }

    @Override
    protected void onDestroy() {
        destroy = true;
        handler.removeCallbacks(timerRun);
        // The player is released now. The view teardown is posted to run after the current
        // message.
        BltcVideoFragment.getInstance().release();
        handler.post(() -> BltcVideoFragment.getInstance().viewDestory());
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_play:
                if (pause) {
                    pause = false;
                    BltcVideoFragment.getInstance().setMediaPlayerPlay();
                    imgPlay.setImageResource(R.drawable.icon_video_on);
                } else {
                    pause = true;
                    BltcVideoFragment.getInstance().setMediaPlayerPause();
                    imgPlay.setImageResource(R.drawable.icon_video_off);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        endPlay(RESULT_OK);
    }

    /**
     * The gateway link dropped: playback ends, and the list shows the disconnect dialog.
     */
    @Override
    protected void ebee_p2p_disconnect(final String did, final int position) {
        if ((eBEE_gateway != null) && (did.equals(eBEE_gateway.mDID))) {
            endPlay(RESULT_DISCONNECT);
        }
    }

    private void endPlay(int result) {
        destroy = true;
        handler.removeCallbacks(timerRun);
        BltcVideoFragment.getInstance().viewPause();
        BltcVideoFragment.getInstance().setMediaPlayerStop();
        setResult(result);
        finish();
    }

    private static String formatTime(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
