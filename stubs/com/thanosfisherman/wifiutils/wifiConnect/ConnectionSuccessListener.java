// Stand-in for com.thanosfisherman.wifiutils ConnectionSuccessListener (not served).
package com.thanosfisherman.wifiutils.wifiConnect;

public interface ConnectionSuccessListener {
    void isSuccessful(boolean isSuccess);
}
