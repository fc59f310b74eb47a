/*
 * Posts a JSON command to a device with digest authentication, using a fixed user name and the
 * password given to the constructor, and reports the reply through OnWebAPIDigestCallBack. It
 * follows the same retry scheme as WebAPIDigest.requestCommand. On failure it waits one second on
 * the Handler, then resends with one fewer retry while connected is true; otherwise it calls Fail
 * with the posted JSON. Read and write timeouts are both 60 seconds.
 */
package tw.com.ralmefen.bncblegateway.httpDigest;

import android.os.Handler;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * <STRONG>SD卡格式化</STRONG>
 */
public class WebAPISDFormat {
	private final static String TAG = "TelnetClient";
	private OnWebAPIDigestCallBack onWebAPIDigestCallBack;
	/**
	 * Initialized with the object, so it binds to the Looper of the constructing thread, which
	 * must have one. Retries and Fail run on that thread.
	 */
	private Handler handler = new Handler();
	private boolean connected = true;
	private OkHttpClient client;
	/**
	 * Every instance authenticates with this same user name; only the password varies.
	 */
	private static final String userName="CMLamp III";

	public void setOnWebAPIDigestCallBack(OnWebAPIDigestCallBack onWebAPIDigestCallBack) {
		this.onWebAPIDigestCallBack = onWebAPIDigestCallBack;
	}

	public WebAPISDFormat(String password) {

		OkHttpClient.Builder builder = new OkHttpClient.Builder();

		final ConcurrentHashMap<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();

		final DigestAuthenticator digestAuthenticator = new DigestAuthenticator(new Credentials(userName, password));
		final DispatchingAuthenticator authenticator = new DispatchingAuthenticator.Builder()
				.with("digest", digestAuthenticator)
				.build();
		// No proxy is set here, unlike WebAPIDigest, so the system's default proxy selection
		// applies. Each instance has its own authentication cache.
		client = builder.readTimeout(60, TimeUnit.SECONDS)
				.writeTimeout(60, TimeUnit.SECONDS)
				.authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
				.addInterceptor(new AuthenticationCacheInterceptor(authCache))
				.build();
	}

	public void setConnected(boolean b) {
		this.connected = b;
	}

	/**
	 * retryConnect counts extra attempts after the first. A response with any status code goes to
	 * the single-argument PostCallBack.
	 */
	public void requestCommand(final String Url, final String json, final int retryConnect) {
		RequestBody JsonBody = FormBody.create(MediaType.parse("application/json;charset=utf-8"), json);
		Request request = new Request.Builder()
				.url(Url)
				.post(JsonBody)
				.build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (connected) {
							if (retryConnect > 0) {
								requestCommand(Url, json, retryConnect - 1);
							} else {
								onWebAPIDigestCallBack.Fail(json);
							}
						} else {
							onWebAPIDigestCallBack.Fail(json);
						}
					}
				}, 1000);

			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				// The body is read fully and the response closed before the listener runs on
				// OkHttp's worker thread.
				final String JsonString = response.body().string();
				response.close();
				if (onWebAPIDigestCallBack != null)
					onWebAPIDigestCallBack.PostCallBack(JsonString);

			}
		});
	}

	public void closeWebapiSDFormat() {

	}
}
