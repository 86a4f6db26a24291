package online.dalnofen.dalnofen_vpn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "online.dalnofen.vpn";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 10041;
  public static final String VERSION_NAME = "1.6.11";
  public static final boolean IS_PLAY_FLAVOR = false;
}
