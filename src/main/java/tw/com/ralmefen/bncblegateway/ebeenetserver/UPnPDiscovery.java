/*
 * Searches the local network for devices by sending an SSDP M-SEARCH datagram to a multicast
 * group, then fetching each responder's description over HTTP. discoveryDevices starts a
 * background task only when no search is running. doInBackground holds a Wi-Fi multicast lock and
 * reads replies until a timer posted on the UI thread closes the socket after DISCOVER_TIMEOUT ms.
 * Each reply starting with "HTTP/1.1 200" becomes a UPnPDevice whose location is requested through
 * a shared Volley queue, and mTheardsCount counts the requests still pending. OnFinish is reported
 * once the timer has fired and no requests remain, by whichever of the timer or the last Volley
 * callback sees that state.
 */
package tw.com.ralmefen.bncblegateway.ebeenetserver;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashSet;

import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class UPnPDiscovery extends AsyncTask {
    /**
     * OnStart, OnFinish and OnError are posted with runOnUiThread; OnFoundNewDevice is called
     * directly from the Volley response listener.
     */
    public  interface OnDiscoveryListener {
        void OnStart();
        void OnFoundNewDevice(UPnPDevice upnpDevice);
        void OnFinish(HashSet<UPnPDevice> upnpDevices);
        void OnError(Exception ex);
    }

    /**
     * The system property ebee.ssdp.address overrides the target in host:port form; index 0 is the
     * group and index 1 the port, so a value with no colon leaves no index 1 and initializing
     * DEFAULT_PORT throws.
     */
    private static final String[] SSDP_ADDRESS = System.getProperty("ebee.ssdp.address", "239.255.255.250:1900").split(":");
    private static final String DEFAULT_ADDRESS = SSDP_ADDRESS[0];
    /**
     * The HOST header is fixed text and does not follow an overridden address; MX 1 asks
     * responders to answer within one second, inside the 1500 ms timeout.
     */
    private static final String DEFAULT_QUERY = "M-SEARCH * HTTP/1.1\r\n" +
            "HOST: 239.255.255.250:1900\r\n" +
            "MAN: \"ssdp:discover\"\r\n" +
            "MX: 1\r\n" +
            "ST: urn:schemas-upnp-org:service:EmbeddedNetDeviceControl1\r\n\r\n";
    private static final String LINE_END = "\r\n";
    private static final String TAG = UPnPDiscovery.class.getSimpleName();

    /**
     * Static, so shared by every instance. It is set in discoveryDevices and cleared when the
     * discovery timer fires, or when the search ends before the timer is set. A Volley callback
     * reports OnFinish only once this is false.
     */
    private static boolean IS_RUNNING = false;
    /**
     * Created lazily from the application context and reused by every search.
     */
    private static RequestQueue sRequestQueue;

    /**
     * Synchronized so that two threads calling at once cannot each create a queue.
     */
    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (sRequestQueue == null)
            sRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return sRequestQueue;
    }
    private Context mContext;
    private Activity mActivity;
    private OnDiscoveryListener mListener;
    private String mCustomQuery;
    private String mInetAddress;
    /**
     * Holds only devices whose description was fetched successfully; this set is what OnFinish
     * receives.
     */
    private HashSet<UPnPDevice> devices = new HashSet<UPnPDevice>();
    /**
     * Milliseconds from posting the timer until the socket is closed and receiving stops.
     */
    private static int DISCOVER_TIMEOUT = 1500;
    /**
     * Parsed from the second part of SSDP_ADDRESS, 1900 by default.
     */
    private static int DEFAULT_PORT = Integer.parseInt(SSDP_ADDRESS[1]);
    private int mPort;

    /**
     * Uses the default query, group address and port.
     */
    public UPnPDiscovery(Activity activity, OnDiscoveryListener listener) {
        mContext = activity.getApplicationContext();
        mActivity = activity;
        mListener = listener;
        mTheardsCount = 0;
        mCustomQuery = DEFAULT_QUERY;
        mInetAddress = DEFAULT_ADDRESS;
        mPort = DEFAULT_PORT;
    }

    /**
     * Reached only through the five-argument discoveryDevices.
     */
    private UPnPDiscovery(Activity activity, OnDiscoveryListener listener, String customQuery,
                          String inetAddress, int port) {
        mContext = activity.getApplicationContext();
        mActivity = activity;
        mListener = listener;
        mTheardsCount = 0;
        mCustomQuery = customQuery;
        mInetAddress = inetAddress;
        mPort = port;
    }

    /**
     * Description requests queued but not yet answered; raised under the instance lock in the
     * receive loop and lowered in both Volley callbacks.
     */
    private int mTheardsCount = 0;
    /**
     * Shared by the receive loop and the timer; when the timer closes it, a blocked receive throws
     * and the loop ends.
     */
    private DatagramSocket socket = null;

    /**
     * Bound to the looper of the thread that constructs the task; the timer is posted to it.
     */
    Handler mHandler = new Handler();

    /**
     * Runs the whole search on the background thread and always returns null.
     */
    @Override
    protected Object doInBackground(Object[] objects) {

        //允許UDP交換封包
        WifiManager wm = (WifiManager) mContext.getSystemService( Context.WIFI_SERVICE );
        // No search runs without a WifiManager, so the flag is cleared here to let the next
        // discoveryDevices call start.
        if (wm == null) {
            IS_RUNNING = false;
            return null;
        }
        // Held so multicast replies are delivered to this app; released after the try block on
        // both the normal and the caught-error path.
        WifiManager.MulticastLock lock = wm.createMulticastLock("The UPNP Lock");
        lock.acquire();
        // Records whether the timer that clears IS_RUNNING is scheduled; the error path clears the
        // flag itself only when it is not.
        boolean timerPosted = false;

        try {

            InetAddress ip = InetAddress.getByName(mInetAddress);
            int port = mPort;
            String query = mCustomQuery;

            // Bound to the port after the target, 1901 by default, so replies arrive on a fixed
            // local port.
            socket = new DatagramSocket(mPort + 1);
            socket.setReuseAddress(true);
            // Set before the timer is posted; from here on only the timer clears IS_RUNNING.
            timerPosted = true;

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // After DISCOVER_TIMEOUT the timer clears IS_RUNNING and closes the socket
                    // under the instance lock; if no requests are pending it reports OnFinish
                    // itself, otherwise the last Volley callback does.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (UPnPDiscovery.this) {
                                IS_RUNNING = false;
                                if(socket != null) {
                                    socket.close();
                                    socket = null;
                                }

                                if (mTheardsCount == 0) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 完成
                                            mListener.OnFinish(devices);
                                        }
                                    });
                                }
                            }
                        }
                    }, DISCOVER_TIMEOUT);

                    mListener.OnStart();
                }
            });

            // query.length() counts characters, which equals the byte count for the ASCII default
            // query.
            DatagramPacket dp = new DatagramPacket(query.getBytes(), query.length(), ip, port);
            socket.send(dp);


            // Left only through a break, after a failed send or receive or once the timer has
            // nulled the socket.
            while (true) {
                // 重送
                if((mTheardsCount > 3) && (socket != null) && (!socket.isClosed()))
                    continue;

                // The query is resent whenever no requests are pending, both before and after each
                // receive.
                if (mTheardsCount == 0) {
                    dp = new DatagramPacket(query.getBytes(), query.length(), ip, port);

                    try {
                        socket.send(dp);
                    }catch (Exception ex) {
                        // A local copy is closed because the timer may null the field between the
                        // check and the close.
                        DatagramSocket s = socket;
                        if (s != null)
                            s.close();
                        socket = null;
                        break;
                    }
                }

                //接收回應封包
                dp = new DatagramPacket(new byte[1024], 1024);
                // Blocks until a packet arrives; the timer closing the socket makes this throw and
                // ends the search.
                try {
                    socket.receive(dp);
                }catch (Exception ex) {
                    socket = null;
                    break;
                }
                //以字串方式取得回應封包
                String respMsg = new String(dp.getData(), 0, dp.getLength());
                // substring(0, 12) throws on replies shorter than 12 characters, and the outer
                // catch then reports OnError.
                if (respMsg.substring(0, 12).toUpperCase().equals("HTTP/1.1 200")) {
                    final UPnPDevice upnpDevice = new UPnPDevice(dp.getAddress().getHostAddress(), respMsg);
                    // Uses the same lock as the timer: if the timer has closed the socket, the
                    // loop stops without starting a request; otherwise the count is raised before
                    // queuing, so the timer cannot see zero too early.
                    synchronized (this) {
                        if (socket == null)
                            break;
                        mTheardsCount++;
                    }
                    getData(upnpDevice.getLocation(), upnpDevice);
                }

                if (mTheardsCount == 0) {
                    dp = new DatagramPacket(query.getBytes(), query.length(), ip, port);

                    try {
                        socket.send(dp);
                    }catch (Exception ex) {
                        DatagramSocket s = socket;
                        if (s != null)
                            s.close();
                        socket = null;
                        break;
                    }
                }
            }

        } catch (final Exception e) {
            // If the timer was never posted, nothing else would clear IS_RUNNING, so it is cleared
            // here.
            if (!timerPosted)
                IS_RUNNING = false;
            if(socket != null) {
                socket.close();
                socket = null;
            }
            // Error
            e.printStackTrace();
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListener.OnError(e);
                }
            });
        } finally {
            // The socket is closed on every exit from the try block.
            if(socket != null) {
                socket.close();
                socket = null;
            }
        }
        lock.release();

        return null;
    }

    /**
     * Fetches the description at url with a GET; each callback lowers the pending count, and the
     * one that brings it to zero after the timer has fired reports OnFinish.
     */
    private void getData(final String url, final UPnPDevice device) {
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The body is passed to the device before it is reported and added to the
                        // set.
                        device.update(response);

                        mListener.OnFoundNewDevice(device);
                        devices.add(device);
                        synchronized (UPnPDiscovery.this) { mTheardsCount--; }
                        // While IS_RUNNING is still true the timer will report OnFinish; once it
                        // is false the timer has already skipped it because requests were pending,
                        // so this callback reports it.
                        if (mTheardsCount == 0 && !IS_RUNNING) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 完成
                                    mListener.OnFinish(devices);
                                    IS_RUNNING = false;
                                }
                            });
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed fetch is counted down like a success, but its device is not added to
                // the set.
                synchronized (UPnPDiscovery.this) { mTheardsCount--; }
                if (mTheardsCount == 0 && !IS_RUNNING) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 完成
                            mListener.OnFinish(devices);
                            IS_RUNNING = false;
                        }
                    });
                }

                ShowMessenge.DbgLog(getClass().getSimpleName(), "URL: " + url + " get content error!");
            }
        });

        request.setTag(TAG + "SSDP description request");
        // One request queue is shared by every search.
        getRequestQueue(mContext).add(request);
    }

    /**
     * Interface for searching network device
     * @param activity for call back
     * @param listener for search event
     * @return false if starting the search failed
     */
    public static boolean discoveryDevices(Activity activity, OnDiscoveryListener listener) {
        try {
            // When a search is already running, nothing new starts and true is still returned.
            if (IS_RUNNING == false) {
                IS_RUNNING = true;
                new UPnPDiscovery(activity, listener).execute();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Interface for searching network device
     * @param activity for call back
     * @param listener for search event
     * @param customQuery for ssdp discover message
     * @param inetAddress group address
     * @param port port
     * @return false if starting the search failed
     */
    public static boolean discoveryDevices(Activity activity, OnDiscoveryListener listener,
                                           String customQuery, String inetAddress, int port) {
        try {
            if (IS_RUNNING == false) {
                IS_RUNNING = true;
                // Same check as the default overload; the custom query, group and port are used as
                // given, and replies are read on port plus one.
                new UPnPDiscovery(activity, listener, customQuery, inetAddress, port).execute();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }}
