package best.itea.vpn;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "best.itea.vpn";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 179267639;
  public static final String VERSION_NAME = "1.4.23";
}
