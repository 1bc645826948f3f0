/*
 * Tells whether this is the app's first launch by reading a flag from private SharedPreferences
 * once and caching the answer in static fields for the rest of the process.
 */
package com.evsafen.sdk.tool;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsafen.sdk.utils.ApplicationUtil;

public class AppFirstLaunchRecorder {

    private static final String VALUE_IS_FIRST_INIT = "first_init";
    private static final String SHARED_PREFERENCES_NAME = "first_init";

    private static boolean isFirstInit;
    private static boolean isInit;

    public static boolean isAppFirstLaunch() {
        if (isInit) {
            return isFirstInit;
        }

        SharedPreferences sharedPreferences = ApplicationUtil.getContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        isFirstInit = sharedPreferences.getBoolean(VALUE_IS_FIRST_INIT, true);

        if (isFirstInit) {
            // Clears the stored flag on the first read, so the next process start returns false
            // while this one keeps returning true.
            sharedPreferences.edit().putBoolean(VALUE_IS_FIRST_INIT, false).apply();
        }

        isInit = true;

        return isFirstInit;
    }
}
