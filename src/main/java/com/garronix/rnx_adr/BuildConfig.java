package com.garronix.rnx_adr;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  // This field is deprecated.
  @Deprecated
  public static final String APPLICATION_ID = "com.garronix.rnx_adr";
  public static final String LIBRARY_PACKAGE_NAME = "com.garronix.rnx_adr";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
}
