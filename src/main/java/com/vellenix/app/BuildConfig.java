package com.vellenix.app;

/** Build-time constants. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.vellenix.app";
    public static final String BUILD_TYPE     = "release";
    public static final boolean DEBUG         = false;
    public static final int    VERSION_CODE   = 148;
    public static final String VERSION_NAME   = "1.148";

    public static final String HUB = "https://portal.example";

    public static final boolean FIREBASE = false;

    public static final boolean INSPECT = false;
}
