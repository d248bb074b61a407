package com.alrovan.ipworks3ds.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.alrovan.ipworks3ds.sdk";
  /**
   * @deprecated Use "LIBRARY_PACKAGE_NAME" instead
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.alrovan.ipworks3ds.sdk";
  public static final String BUILD_TYPE = "production";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 8284;
  public static final String VERSION_NAME = "2.2.8284";
}
