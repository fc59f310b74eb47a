/*
 * Sends HTTP requests to a device with digest authentication and delivers the replies through one
 * OnWebAPIDigestCallBack. The constructor builds a single OkHttpClient whose credentials and
 * authentication cache are shared by every request method. Each request method enqueues an
 * asynchronous call. When a reply arrives, its body is read, the response is closed, and the
 * result goes to the callback matching the request type. A failed call waits one second on the
 * Handler. While connected is true and retries remain, it then resends itself with the count
 * reduced by one; otherwise Fail is called. Most calls are kept in fields so that cancelCall can
 * stop the latest one of each kind.
 */
package tw.com.ralmefen.bncblegateway.httpDigest;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TimeZone;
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

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.model.PhoneInfo;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class WebAPIDigest {
    private final static String TAG = "TelnetClient";
    private OnWebAPIDigestCallBack onWebAPIDigestCallBack;
    /**
     * Each field holds only the latest call of its kind. A retry or a new request overwrites it,
     * so cancelCall reaches only the most recent one.
     */
    private Call callCommand, callGetCommand, callGetSnapshotCommand, callGetRecPhotoCommand, callChangePasswordCommand;
    /**
     * Read when a failure's delayed task runs. If it is false, the remaining retries are skipped
     * and Fail is reported straight after the one-second delay.
     */
    private boolean connected;
    /**
     * Created in the constructor, so it posts to the Looper of the thread that built this object,
     * and that thread must have a Looper. Retries and Fail run on that thread.
     */
    private Handler handler;
    private OkHttpClient client;
    private String userName;

    public void setOnWebAPIDigestCallBack(OnWebAPIDigestCallBack onWebAPIDigestCallBack) {
        this.onWebAPIDigestCallBack = onWebAPIDigestCallBack;
    }

    public WebAPIDigest(String userName, String password) {
        // The digest user name is the part of userName before its first underscore; for example,
        // "cam_01" gives "cam". A name without an underscore makes indexOf return -1, and
        // substring then throws.
        this.userName = userName.substring(0, userName.indexOf("_"));

        handler = new Handler();
        connected = true;

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // The same map feeds the CachingAuthenticatorDecorator, which stores the challenge state
        // after a 401. It also feeds the AuthenticationCacheInterceptor, which adds the
        // Authorization header to later requests from that state. As a result, only the first
        // request to a host needs the challenge round trip.
        final ConcurrentHashMap<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();

        final DigestAuthenticator digestAuthenticator = new DigestAuthenticator(new Credentials(this.userName, password));
        final DispatchingAuthenticator authenticator = new DispatchingAuthenticator.Builder()
                .with("digest", digestAuthenticator)
                .build();
        // The connect timeout keeps the OkHttp default. NO_PROXY sends requests directly even when
        // the system has a proxy configured.
        client = builder.readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
                .addInterceptor(new AuthenticationCacheInterceptor(authCache))
                .proxy(Proxy.NO_PROXY)
                .build();
    }

    public void setConnected(boolean b) {
        this.connected = b;
    }

    /**
     * retryConnect counts extra attempts: 0 means one try, and 2 means up to three tries one
     * second apart. Fail receives the JSON that was posted.
     */
    public void requestCommand(final String Url, final String json, final int retryConnect) {
        ShowMessenge.DbgLogVerbose(getClass().getSimpleName(), "requestCommand: " + json);
        // FormBody.create here is the inherited RequestBody.create. The JSON string is sent as is,
        // with a JSON content type and no form encoding.
        RequestBody JsonBody = FormBody.create(MediaType.parse("application/json;charset=utf-8"), json);
        Request request = new Request.Builder()
                .url(Url)
                .post(JsonBody)
                .build();
        callCommand = client.newCall(request);
        // enqueue returns at once. Both callbacks run on an OkHttp worker thread, so PostCallBack
        // listeners are called off the Handler's thread.
        callCommand.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                e.printStackTrace();
                ShowMessenge.DbgLogVerbose(getClass().getSimpleName(), e.getMessage());
                // The retry decision is deferred through the Handler, so connected is read one
                // second after the failure.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (connected) {
                            if (retryConnect > 0) {
                                // Each retry creates a new Call and stores it in callCommand,
                                // resending the same captured URL and body.
                                requestCommand(Url, json, retryConnect - 1);
                            } else {
                                if (onWebAPIDigestCallBack != null)
                                    onWebAPIDigestCallBack.Fail(json);
                            }
                        } else {
                            if (onWebAPIDigestCallBack != null)
                                onWebAPIDigestCallBack.Fail(json);
                        }
                    }
                }, 1000);

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // string() reads the whole body into memory. The status code is not checked, so
                // the body of an error reply is delivered too.
                final String JsonString = response.body().string();
                ShowMessenge.DbgLogVerbose(getClass().getSimpleName(), JsonString);
                response.close();
                if (onWebAPIDigestCallBack != null)
                    onWebAPIDigestCallBack.PostCallBack(JsonString);

            }
        });
    }

    /*
     * Get Request
     * */
    public void requestGetCommand(final String Url, final int retryConnect) {
        // This is the GET counterpart of requestCommand. Replies go to GetCallBack, and Fail
        // receives the URL because there is no body.
        Request request = new Request.Builder()
                .url(Url)
                .get()
                .build();
        callGetCommand = client.newCall(request);
        callGetCommand.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (connected) {
                            if (retryConnect > 0) {
                                requestGetCommand(Url, retryConnect - 1);
                            } else {
                                if (onWebAPIDigestCallBack != null)
                                    onWebAPIDigestCallBack.Fail(Url);
                            }
                        } else {
                            if (onWebAPIDigestCallBack != null)
                                onWebAPIDigestCallBack.Fail(Url);
                        }
                    }
                }, 1000);

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String JsonString = response.body().string();
                response.close();
                if (onWebAPIDigestCallBack != null)
                    onWebAPIDigestCallBack.GetCallBack(JsonString);

            }
        });
    }

    /*
     * Post Request: sends phone info and timezone, result goes to GetCallBack
     * */
    public void requestInfoSetandGet(final String Url, final PhoneInfo phoneInfo, final String DeviceName,  final int retryConnect) {

        // The body carries the phone's details, the current Unix time in seconds and the local
        // offset. Replies go to GetCallBack, not PostCallBack.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("d_name", DeviceName);
            jsonObject.put("m_uuid", phoneInfo.mUUID);
            jsonObject.put("m_name", phoneInfo.mName);
            jsonObject.put("push_enable", phoneInfo.mPushEnable);
            jsonObject.put("push_platform", phoneInfo.mPushPlatform);
            jsonObject.put("push_token", phoneInfo.mToken);
            jsonObject.put("unixtime", System.currentTimeMillis() / 1000);
            // getRawOffset excludes daylight saving, and the conversion to hours truncates toward
            // zero. For example, UTC+5:30 is 19,800,000 ms, which becomes 5 and then "GMT-5".
            int offset = TimeZone.getDefault().getRawOffset();
            String gmt = String.valueOf(TimeUnit.HOURS.convert(offset, TimeUnit.MILLISECONDS));
            int i = Integer.parseInt(gmt);
            // The offset is sent with the opposite sign: UTC+8 gives "GMT-8", UTC-5 gives "GMT5"
            // and zero gives "GMT0". GatewaySetting reverses this form.
            String tz = (i > 0) ? ("GMT-" + String.valueOf(i)) : ("GMT" + String.valueOf(-i));
            jsonObject.put("timezone", tz);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String json = String.valueOf(jsonObject);

        ShowMessenge.DbgLogVerbose(getClass().getSimpleName(), "requestCommand: " + json);
        RequestBody JsonBody = FormBody.create(MediaType.parse("application/json;charset=utf-8"), json);
        Request request = new Request.Builder()
                .url(Url)
                .post(JsonBody)
                .build();
        // This call is not kept in a field, so cancelCall does not stop it.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (connected) {
                            if (retryConnect > 0) {
                                // The retry rebuilds the body, so each attempt carries a fresh
                                // unixtime and offset.
                                requestInfoSetandGet(Url, phoneInfo, DeviceName, retryConnect - 1);
                            } else {
                                if (onWebAPIDigestCallBack != null)
                                    onWebAPIDigestCallBack.Fail(json);
                            }
                        } else {
                            if (onWebAPIDigestCallBack != null)
                                onWebAPIDigestCallBack.Fail(json);
                        }
                    }
                }, 1000);

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String JsonString = response.body().string();
                response.close();
                if (onWebAPIDigestCallBack != null)
                    onWebAPIDigestCallBack.GetCallBack(JsonString);

            }
        });
    }

    /*
     * Get Request
     * */
    public void requestGetSnapshotCommand(final String Url, final int retryConnect) {
        Request request = new Request.Builder()
                .url(Url)
                .get()
                .build();
        // The stored call is the one cancelCall will cancel; a retry replaces it with the new
        // attempt.
        callGetSnapshotCommand = client.newCall(request);
        callGetSnapshotCommand.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (connected) {
                            if (retryConnect > 0) {
                                requestGetSnapshotCommand(Url, retryConnect - 1);
                            } else {
                                if (onWebAPIDigestCallBack != null)
                                    onWebAPIDigestCallBack.Fail(Url);
                            }
                        } else {
                            if (onWebAPIDigestCallBack != null)
                                onWebAPIDigestCallBack.Fail(Url);
                        }
                    }
                }, 1000);

            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                byte[] data = response.body().bytes();
                // decodeByteArray returns null when the bytes are not a decodable image, so
                // GetSnapshot can receive null. The whole body is held in memory before decoding.
                final Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                response.close();
                if (onWebAPIDigestCallBack != null)
                    onWebAPIDigestCallBack.GetSnapshot(bmp);
            }
        });
    }

    /*
     * Get Request
     * */
    public void requestGetRecPhotoCommand(final String Url, final String fileName, final int retryConnect) {
        Request request = new Request.Builder()
                .url(Url)
                .get()
                .build();
        callGetRecPhotoCommand = client.newCall(request);
        callGetRecPhotoCommand.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (connected) {
                            if (retryConnect > 0) {
                                requestGetRecPhotoCommand(Url, fileName, retryConnect - 1);
                            } else {
                                if (onWebAPIDigestCallBack != null)
                                    onWebAPIDigestCallBack.Fail(Url);
                            }
                        } else {
                            if (onWebAPIDigestCallBack != null)
                                onWebAPIDigestCallBack.Fail(Url);
                        }
                    }
                }, 1000);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                byte[] data = response.body().bytes();
                // Decoding works as for the snapshot, so bmp can be null. fileName is not sent; it
                // is only carried through retries and handed back with the image.
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                response.close();
                if (onWebAPIDigestCallBack != null)
                    onWebAPIDigestCallBack.GetRecPhoto(fileName, bmp);
            }
        });
    }

    /*
     * Post Request
     * */
    public void requestChangePasswordCommand(final String Url, final String json, final String newPassword, final int retryConnect) {
        // newPassword is not sent by this method; the body is whatever JSON the caller built.
        // newPassword is only passed back through the two-argument PostCallBack. The client keeps
        // the credentials given to the constructor.
        RequestBody body = FormBody.create(MediaType.parse("application/json;charset=utf-8"), json);
        Request request = new Request.Builder()
                .url(Url)
                .post(body)
                .build();
        callChangePasswordCommand = client.newCall(request);
        callChangePasswordCommand.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (connected) {
                            if (retryConnect > 0) {
                                requestChangePasswordCommand(Url, json, newPassword, retryConnect - 1);
                            } else {
                                if (onWebAPIDigestCallBack != null)
                                    onWebAPIDigestCallBack.Fail(json);
                            }
                        } else {
                            if (onWebAPIDigestCallBack != null)
                                onWebAPIDigestCallBack.Fail(json);
                        }
                    }
                }, 1000);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String JsonString = response.body().string();
                response.close();
                if (onWebAPIDigestCallBack != null)
                    onWebAPIDigestCallBack.PostCallBack(JsonString, newPassword);
            }
        });
    }

    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lower-case hex digits. Both checked exceptions are
     * rethrown unchecked, since MD5 and UTF-8 are required on every Java platform.
     */
    public static String md5(String data) {
        byte[] bytes;
        try {
            bytes = MessageDigest.getInstance("MD5").digest(data.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException: ", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException: ", e);
        }

        StringBuilder md5 = new StringBuilder(2 * bytes.length);

        for (byte b : bytes) {
            // The mask turns the signed byte into 0..255. Without it, a byte of -1 would print as
            // "ffffffff".
            int i = b & 0xFF;
            // Pads single-digit values, so 0x0A gives "0a" rather than "a" and every byte takes
            // exactly two characters.
            if (i < 0x10) md5.append('0');
            md5.append(Integer.toHexString(i));
        }
        return md5.toString();
    }

    public void closeWebapi() {

    }

    /**
     * Cancelling does not silence callbacks on its own. OkHttp reports each cancelled call to
     * onFailure, and that call's delayed task still retries while connected is true.
     */
    public void cancelCall() {
        if (callCommand != null) {
            callCommand.cancel();
        }
        if (callGetCommand != null) {
            callGetCommand.cancel();
        }
        if (callGetSnapshotCommand != null) {
            callGetSnapshotCommand.cancel();
        }
        if (callGetRecPhotoCommand != null) {
            callGetRecPhotoCommand.cancel();
        }
        if (callChangePasswordCommand != null) {
            callChangePasswordCommand.cancel();
        }
    }
}
