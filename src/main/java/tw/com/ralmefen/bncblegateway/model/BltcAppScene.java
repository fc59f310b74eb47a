/*
 * Serializable scene entry holding a name and a numeric id, ordered by id.
 */
package tw.com.ralmefen.bncblegateway.model;

import java.io.Serializable;

public class BltcAppScene  implements Serializable,Comparable<BltcAppScene> {
    public int id;
    public String name;

    public BltcAppScene(String name, int id) {
        this.name = name;
        this.id = id;
    }

    @Override
    public String toString() {
        return "AppScene,name=" + name + ",id=0x" + Integer.toHexString(id);
    }

    public boolean isNightAppScene() {
        // Ids 1 and 9 match and 8 does not; negative ids never match, since Java's % keeps the
        // sign.
        return id % 8 == 1;
    }

    @Override
    public int compareTo(BltcAppScene another) {
        return Integer.valueOf(id).compareTo(another.id);
    }
}
