/*
 * Sends a digest-authenticated unregister request for one gateway as soon as an instance is built.
 * The constructor derives the digest username and password from the GatewayItem, builds an OkHttp
 * client whose authenticator and interceptor share one cache, reads the phone's UUID and push
 * token from PhoneDataHelper, and calls requestCommand with eight retries. requestCommand posts
 * the JSON body asynchronously. Failures are retried on the handler's thread after one second for
 * as long as connected stays true. A JSON reply carrying "result" is reported through
 * UnregCallBack.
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

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralmefen.bncblegateway.Database.DBItem;
import tw.com.ralmefen.bncblegateway.Util.PhoneDataHelper;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;
import tw.com.ralmefen.bncblegateway.model.PhoneInfo;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class WebAPIUnreg {
    private static final String TAG = "TelnetClient";
    /**
     * Gate for pending retries: after setConnected(false), each queued retry returns without
     * sending.
     */
    private boolean connected;
    private OkHttpClient client;
    private Handler handler;

    public interface UnregCallBack {
        void callBack(GatewayItem item);
    }
    private UnregCallBack unregCallBack;

    public void setUnregCallBack(UnregCallBack unregCallBack) {
        this.unregCallBack = unregCallBack;
    }

    public WebAPIUnreg(GatewayItem item, UnregCallBack unregCallBack){
        this.unregCallBack = unregCallBack;

        // A no-argument Handler binds to the constructing thread's Looper, so the constructor must
        // run on a thread that has one; retries are posted there.
        handler = new Handler();
        connected = true;
        // Only the part before the first underscore is used; a name with no underscore is used
        // whole.
        String[] splitStr = item.mFriendlyName.split("_");

        // substring(6, 12) takes characters six to eleven of the MAC. For example, friendly name
        // "hub_x" and MAC "001122AABBCC" give "hub_AABBCC". A MAC shorter than twelve characters
        // throws StringIndexOutOfBoundsException.
        String username = splitStr[0] + '_' + ((item.mMac.substring(6, 12)));     // admin_000E99
        String password = WebAPIDigest.md5(splitStr[0] + ':' + item.mDID + ':' + item.mMac);
        ShowMessenge.DbgLogVerbose(getClass().getSimpleName(),  "userName: " + username);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // The same map goes to the decorator, which stores the digest challenge, and to the
        // interceptor, which reuses it on later requests to that host; separate maps would lose
        // that reuse.
        ConcurrentHashMap<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
        DigestAuthenticator digestAuthenticator = new DigestAuthenticator(new Credentials(username, password));
        final DispatchingAuthenticator authenticator = new DispatchingAuthenticator.Builder()
                .with("digest", digestAuthenticator)
                .build();
        client = builder
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
                .addInterceptor(new AuthenticationCacheInterceptor(authCache))
                .build();


        // mLocalPort is appended directly after mP2PServer; no separator is added here.
        String ip2p_url = "http://" + item.mP2PServer + item.mLocalPort +"/sp-cgi-bin/unreg.cgi" ;
        PhoneInfo phoneInfo = new PhoneInfo();
        JSONObject phoneJson = new JSONObject();

        // Each pass overwrites phoneInfo, so the last stored entry wins; with an empty list the
        // JSON takes its fields from a new PhoneInfo.
        for (int i = 0; i < PhoneDataHelper.getInstance().dbPhoneInfos.size(); i++) {
            DBItem phoneItem = PhoneDataHelper.getInstance().dbPhoneInfos.get(i);
            phoneInfo = phoneItem.getPhoneInfoJsonParse(phoneItem);
        }

        try{
            phoneJson.put("m_uuid", phoneInfo.mUUID);
            phoneJson.put("push_token", phoneInfo.mToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A count of 8 allows up to eight retries after the first attempt, nine sends in all.
        requestCommand(item, ip2p_url, String.valueOf(phoneJson), 8);
    }

    public void setConnected(final boolean connect){
        connected = connect;
    }
    public void closeWebapiUnreg(){

    }

    /**
     * retryConnect counts the retries still allowed; each failure schedules the same request with
     * one fewer, and nothing more is sent once it reaches zero.
     */
    public void requestCommand(final GatewayItem gatewayItem, final String url, final String phoneJsonStr, final int retryConnect){
        ShowMessenge.DbgLogVerbose(getClass().getSimpleName(),  "requestCommand: " + phoneJsonStr);
        ShowMessenge.DbgLogVerbose(getClass().getSimpleName(), "Url: " + url);

        MediaType JSON = MediaType.parse("application/json;charset=utf-8");
        RequestBody body = FormBody.create(JSON, phoneJsonStr);
        Request request = new Request.Builder().url(url).post(body).build();
        // enqueue runs the request off the calling thread; onFailure and onResponse run on
        // OkHttp's worker thread, not the handler's.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Posting to the handler waits one second before the retry and runs the retry
                // check on the handler's thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (connected && retryConnect > 0) {
                            requestCommand(gatewayItem, url, phoneJsonStr, retryConnect - 1);
                        }
                    }
                }, 1000);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body into memory; the response is closed afterwards to
                // release the connection.
                final String content = response.body().string();
                ShowMessenge.DbgLogVerbose(getClass().getSimpleName(), content);
                response.close();

                try {
                    JSONObject jsonObject = new JSONObject(content);
                    String key = "result";
                    // getString throws JSONException when "result" is absent, which skips the
                    // callback. Its value is not examined, so any present value triggers callBack
                    // on the worker thread.
                    String result = jsonObject.getString(key);
                    if (unregCallBack != null){
                        unregCallBack.callBack(gatewayItem);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
