package za.co.garnero.onecart;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "za.co.garnero.onecart";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "v2.16.17.0";
  public static final int VERSION_CODE = 3043;
  public static final boolean IS_LOCAL = false;
  public static final boolean IS_STAGING = false;
}
