package tw.com.ralmefen.ebeenetservicelib;

/**
 * Connection ids of one P2P client: conns_is_used[id] is non-zero while id (1..63) is taken, and
 * conn_current_id is where the search for a free id goes on from.
 */
public class p2p_client {
    public int conn_current_id = 0;
    public short[] conns_is_used = new short[64];
}
