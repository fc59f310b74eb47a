/*
 * Sets keys F and S but not G, so the expected "[3,-1,2]" holds SCENE as 3, the unset G as -1 and
 * ON_OFF as 2, in F, G, S order.
 */
package tw.com.ralmefen.bncblegateway.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Remote14KeyTest {

    @Test
    public void commandListsTheKeysAsFGSWithUnsetOnesMinusOne() {
        Remote14Key key = new Remote14Key();
        key.keyF = Remote14Key.SCENE;
        key.keyS = Remote14Key.ON_OFF;
        assertEquals("[3,-1,2]", key.getCommand());
    }
}
