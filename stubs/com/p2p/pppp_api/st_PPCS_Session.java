// Stand-in for com.p2p.pppp_api.st_PPCS_Session of the PPCS P2P library: what PPCS_Check reports about a session.
package com.p2p.pppp_api;

public class st_PPCS_Session {
    String RemoteIP = "";
    int RemotePort;
    /** 0 = P2P (direct), 1 = relay. */
    int Mode;

    public String getRemoteIP() {
        return RemoteIP;
    }

    public int getRemotePort() {
        return RemotePort;
    }

    public int getMode() {
        return Mode;
    }
}
