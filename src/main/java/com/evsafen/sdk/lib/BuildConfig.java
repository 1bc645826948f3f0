package com.evsafen.sdk.lib;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "com.evsafen.sdk.lib";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = -1;
    public static final String VERSION_NAME = "";
    // This field is deprecated, use LIBRARY_PACKAGE_NAME instead.
    @Deprecated
    public static final String APPLICATION_ID = "com.evsafen.sdk.lib";
}
