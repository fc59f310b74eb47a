package tw.com.ralmefen.bncblegateway;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tw.com.bltc.eyeconexpro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "eyeconexpro";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.7.0";
  public static final String version = "eyeconexpro";
}
