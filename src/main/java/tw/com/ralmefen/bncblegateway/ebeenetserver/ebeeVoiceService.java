/*
 * Streams audio to a socket on the local host. takl_open_port connects on a background thread;
 * start_alert first writes a given byte array in chunks, then sends microphone audio encoded with
 * G711UCodec; talk_stop or close_voice_connect end it. The static IS_RUN flag holds the state: 0
 * idle, 3 streaming, 2 asked to stop, and the streaming thread runs only while it stays 3 and
 * resets it to 0 on exit. start_alert relies on takl_open_port having connected, since its loop
 * reads clientSocket and bw.
 */
package tw.com.ralmefen.bncblegateway.ebeenetserver;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class ebeeVoiceService {

	/**
	 * Called once the whole alert has been written, just before microphone audio starts.
	 */
	public interface VoiceListener {
		public abstract void ready();
	}

	private VoiceListener voiceListener;
	/**
	 * Static, so the state is shared by every instance.
	 */
	public static byte IS_RUN = 0;
	private Runnable sendRunnable;
	/**
	 * Static, holding the most recently started threads.
	 */
	public static Thread startThread, streamThread;
	private AudioRecord recorder;
	private short[] buffer;
	private byte[] outBuffer;
	private int sampleRate = 8000;
	private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Recomputed inside the streaming thread before the buffers are sized.
	 */
	private int minBufSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
	private Encoder encoder;
	private Socket clientSocket = null;
	private Thread connect;
	private BufferedOutputStream bw;
	private String gatewayName;
	private Handler handler;
	private boolean play_alert;
	private byte[] alert_sound;
	private AcousticEchoCanceler m_canceler = null;

	public void setVoiceListener(VoiceListener listener) {
		voiceListener = listener;
	}

	/**
	 * Setting 2 makes the loop exit at its next check; the join then waits up to 3000 ms, and an
	 * exception such as a null startThread is ignored.
	 */
	public void talk_stop()
	{
		IS_RUN = 2; // stop
		try
		{
			startThread.join(3000);
		}catch (Exception e)
		{

		}
	}
	/**
	 * Returns before the connection exists; a failed connect only prints a trace and leaves
	 * clientSocket null.
	 */
	public void takl_open_port(int port, final String gatewayname)
	{
		gatewayName = gatewayname;
		final InetAddress serverIp;
        final int servPort = port;
		InetAddress Ip = null;
		try {
			Ip = InetAddress.getByName("127.0.0.1");
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		serverIp = Ip;

		Runnable connectTask =  new Runnable() {
			@Override
			public void run() {
				// 嘗試創建socket連線
				try {
					clientSocket = new Socket(serverIp, servPort);
					bw =  new BufferedOutputStream(clientSocket.getOutputStream());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		connect = new Thread(connectTask);

		connect.setName("vc_"+gatewayname);
		connect.start();
	}

	/**
	 * Interrupts and drops both threads, then closes the socket so that later writes fail and the
	 * streaming loop ends through its catch.
	 */
	public void close_voice_connect()
	{
		if(startThread != null)
		{
			startThread.interrupt();
			startThread = null;
		}
		if(connect != null)
		{
			connect.interrupt();
			connect = null;
		}
		if(clientSocket != null)
		{
			try
			{
				clientSocket.close();
			}catch (Exception e)
			{

			}
			clientSocket = null;
		}

	}
	/**
	 * The data and handler are stored even when already running; the thread starts only when
	 * IS_RUN is 0.
	 */
	public void start_alert(byte[] data)
	{
		byte[] temp = new byte[data.length];
		alert_sound = data;
		handler = new Handler();
		ShowMessenge.DbgLogAssert( "ebeeVoiceService", "start_alert");
		if(IS_RUN != 0 ) {
			return;
		}
		IS_RUN = 3;

		play_alert = true;
		ShowMessenge.DbgLogAssert( "ebeeVoiceService", "startThread start");
        startThread  = new Thread(() -> {
			try {
				Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
				// 初始化並創建AudioRecord對象
				ShowMessenge.DbgLogAssert( "ebeeVoiceService", "start");
				// The sample buffer holds minBufSize samples, the output buffer minBufSize bytes,
				// and the recorder gets ten times the minimum.
				minBufSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig,audioFormat);
				ShowMessenge.DbgLogAssert( "ebeeVoiceService", "minBufSize:" + minBufSize);
				buffer = new short[minBufSize];
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC , sampleRate, channelConfig, audioFormat, minBufSize*10);
				encoder = new G711UCodec();
				outBuffer = new byte[minBufSize];
				recorder.startRecording();
				try {
					// Ends when IS_RUN changes or a write throws; a null clientSocket throws at
					// once.
					while (IS_RUN == 3 && clientSocket.isConnected()) {
						if(play_alert)
						{
							int start_pos = 0;
							int len = minBufSize;
							byte[] sounds = null;

							// The alert is sent in chunks of minBufSize bytes. For example, with
							// 1000 bytes and minBufSize 320, chunks at 0, 320 and 640 are written.
							// At 960 the next chunk would reach the end, so the remaining 40 bytes
							// are written, the loop stops there and ready() fires.
							while (start_pos < alert_sound.length) {
								sounds = new byte[len];
								if ((start_pos + len) >= alert_sound.length) { // the last pkg
									System.arraycopy(alert_sound, start_pos, sounds, 0, alert_sound.length - start_pos);
									bw.write(sounds, 0, alert_sound.length - start_pos);
									bw.flush();
									play_alert = false;
									if (voiceListener != null) {
										voiceListener.ready();
									}
									break; // leave the loop
								}
								System.arraycopy(alert_sound, start_pos, sounds, 0, len);
								ShowMessenge.DbgLogAssert( "ebeeVoiceService", "sounds len=" + len);
								bw.write(sounds, 0, len);
								bw.flush();
								start_pos += len;
							}
							// Skips recording for this pass; play_alert is now false, so the next
							// pass reads the microphone.
							continue;
						}
						// The number of samples read sets how many samples are encoded and how
						// many bytes of outBuffer are written.
						int read = recorder.read(buffer, 0, buffer.length); // 利用new Recorder錄製的buffer去讀取
						// Zero or negative reads are skipped, so nothing is encoded or written.
						if (read <= 0) {
							continue;
						}
						encoder.encode(buffer, read, outBuffer, 0);
						Log.d( "ebeeVoiceService", "len=" + read);
						// G.711 µ-law gives one byte per 16-bit sample, so 320 samples read are
						// written as 320 bytes.
						bw.write(outBuffer, 0, read);
						bw.flush();
					}

				} catch (Exception e) {
					ShowMessenge.DbgLogAssert( "ebeeVoiceService", e.getMessage());
				}finally {
					// The recorder is stopped and released on every exit.
					try {
						recorder.stop();
					} catch (Exception e) {
						ShowMessenge.DbgLogAssert( "ebeeVoiceService", e.getMessage());
					}
					recorder.release();
					// Reset here and again in the outer finally, so start_alert can run again
					// whether the failure happens during recording or before it.
					IS_RUN = 0;
				}
			} catch (Exception e) {
				ShowMessenge.DbgLogAssert("ebeeVoiceService", "1 " + e.toString());
			} finally {
				IS_RUN = 0;
			}
			});
        // A daemon thread, so it does not keep the process alive on its own.
        startThread.setDaemon(true);
        startThread.start();
	}

}
