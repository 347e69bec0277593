package se.evvitor.sttmobile;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "se.evvitor.sttmobile.debug";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "logging";
  public static final int SVN_REVISION = 3833;
  public static final String VERSION_NAME = "3.11.14L-DEBUG";
  public static final int VERSION_CODE = 3011014;
}
