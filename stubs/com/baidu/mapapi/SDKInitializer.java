// Stand-in for the Baidu map SDK: its start-up; keeps the application context the SDK works with.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static volatile Context sContext;

    /** The stand-in sends nothing anywhere, so there is no consent to keep. */
    public static void setAgreePrivacy(Context context, boolean agree) {
    }

    public static void initialize(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The context given to initialize, null before it ran. */
    public static Context getContext() {
        return sContext;
    }
}
