/*
 * Serializable, cloneable scene settings for a light: colour, brightness, colour temperature, mode
 * and cycle time, ordered by sceneId. Scene ids count from one and list indexes from zero; the two
 * static helpers convert between them.
 */
package tw.com.ralmefen.bncblegateway.model;

import java.io.Serializable;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.eBEEApplication;

public class BltcScene implements Serializable, Comparable<BltcScene>, Cloneable {
    public final static int SCENE_FULL = -99;
    public final static int NOT_USED = -1;
    public int id;
    public String name = null;
    public int sceneId;
    public int color = 0xFF808080; // Default to Grey
    /**
     * NOT_USED (-1) marks brightness as unset until a value is assigned.
     */
    public int brightness = NOT_USED;
    public int colorTemperature = 50;
    public static final byte MODE_RGB = 0x00;
    public static final byte MODE_CT = 0x01;
    public static final byte MODE_BR = 0x02;
    public static final byte MODE_RGBTW = 0x03;
    public static final byte MODE_MOTOR_CT = 0x04;
    public static final byte MODE_MOTOR_BR = 0x05;
    /**
     * Cycle modes set the high bit over the matching base mode, e.g. 0x80 | MODE_RGB. As signed
     * bytes they are negative, so toString prints -128 for MODE_RGB_CYCLE.
     */
    public static final byte MODE_RGB_CYCLE = (byte) 0x80;
    public static final byte MODE_CT_CYCLE = (byte) 0x81;
    public static final byte MODE_BR_CYCLE = (byte) 0x82;


    public byte mode;
    /**
     * Read from app resources on every construction, so the application context must already exist
     * when a scene is created.
     */
    public int cycleTime = eBEEApplication.getAppContext().getResources().getInteger(R.integer.RGB_CYCLE_DEFAULT_SECOND);
    public int ownerId = 0;

    @Override
    public String toString() {
        String line = "name= " + name + "\n";
        line += ",owner= " + ownerId + "\n";
        line += ",scene sceneId= " + Integer.toString(sceneId) + "\n";
        line += ",color=0x " + Integer.toHexString(color) + "\n";
        line += ",brightness= " + Integer.toString(brightness) + "\n";
        line += ",CT= " + Integer.toString(colorTemperature) + "\n";
        line += ",mode= " + Integer.toString(mode) + "\n";
        line += ",cycleTime= " + Integer.toString(cycleTime) + "\n";
        return "\n" + line;
    }

    public static int sceneIdToIndex(int sceneId) {
        return sceneId - 1;
    }

    public static int indexToSceneId(int index) {
        return index + 1;
    }


    @Override
    protected BltcScene clone() throws CloneNotSupportedException {
        // super.clone copies fields one by one; every field here is a primitive or a String, so
        // the copy shares no mutable state.
        return (BltcScene) super.clone();
    }

    @Override
    public int compareTo(BltcScene another) {
        // Subtraction orders ascending by sceneId: 3 against 5 gives -2.
        return sceneId - another.sceneId;
    }
}
