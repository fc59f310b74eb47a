// Stand-in for com.thanosfisherman.wifiutils WifiStateListener (not served).
package com.thanosfisherman.wifiutils.wifiState;

public interface WifiStateListener {
    void isSuccess(boolean isSuccess);
}
