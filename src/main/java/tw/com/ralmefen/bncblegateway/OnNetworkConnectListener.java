package tw.com.ralmefen.bncblegateway;

/**
 * Told by eBEEApplication after each network change.
 */
public interface OnNetworkConnectListener {
    void isNetworkConnect(boolean isConnected);
}
