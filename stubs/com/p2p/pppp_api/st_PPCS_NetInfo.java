// Stand-in for com.p2p.pppp_api.st_PPCS_NetInfo of the PPCS P2P library: what PPCS_NetworkDetect reports.
package com.p2p.pppp_api;

public class st_PPCS_NetInfo {
    int bFlagInternet;
    int bFlagHostResolved;
    int bFlagServerHello;
    /** 0 unknown, 1 IP-restricted cone, 2 port-restricted cone, 3 symmetric. */
    int NAT_Type;
    String MyLanIP = "";
    String MyWanIP = "";

    public int getbFlagInternet() {
        return bFlagInternet;
    }

    public int getbFlagHostResolved() {
        return bFlagHostResolved;
    }

    public int getbFlagServerHello() {
        return bFlagServerHello;
    }

    public int getNAT_Type() {
        return NAT_Type;
    }

    public String getMyLanIP() {
        return MyLanIP;
    }

    public String getMyWanIP() {
        return MyWanIP;
    }
}
