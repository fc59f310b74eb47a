/*
 * Gives each bindable property name a fixed integer id, from 0 to 26, sorted by name after _all.
 * DataBinderMapperImpl's InnerBrLookup holds the same pairs in reverse, so convertBrIdToString(11)
 * returns "name". Any added or renumbered constant must be matched there.
 */
package tw.com.ralmefen.bncblegateway;

public class BR {
  /**
   * Id 0 is kept for _all; every other property starts at 1.
   */
  public static final int _all = 0;

  public static final int bt = 1;

  public static final int bt_visibility = 2;

  public static final int deviceName = 3;

  public static final int did = 4;

  public static final int event = 5;

  public static final int event_visibility = 6;

  public static final int gateway = 7;

  public static final int is_show_remove = 8;

  public static final int light = 9;

  public static final int mac = 10;

  public static final int name = 11;

  public static final int nodeName = 12;

  public static final int onClickListener = 13;

  public static final int onLongClickListener = 14;

  public static final int power_resId = 15;

  public static final int progress = 16;

  public static final int rec_resId = 17;

  public static final int rec_visibility = 18;

  public static final int rssi = 19;

  public static final int scanExist = 20;

  public static final int selected = 21;

  public static final int showProgress = 22;

  public static final int updateEnable = 23;

  public static final int version = 24;

  public static final int view = 25;

  public static final int wifi_resId = 26;
}
