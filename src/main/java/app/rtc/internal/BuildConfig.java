package app.rtc.internal;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.ding.rtc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1200;
  public static final String VERSION_NAME = "3.9.0";
  public static final String LIBRARY_PACKAGE_NAME = "com.ding.rtc";
}
