/*
 * Wraps android.os.Trace sections so they are skipped in product builds unless enableRelease(true)
 * was called, which also turns on app tracing through reflection.
 */
package com.evsafen.sdk.systrace;

import android.os.Build;
import android.os.Trace;

import com.evsafen.GlobalEnv;

import java.lang.reflect.Method;

public class Systrace {
    private static boolean releaseEnable = false;

    public static void enableRelease(boolean releaseEnable) {
        Systrace.releaseEnable = releaseEnable;
        if (releaseEnable) {
            try {
                Class<?> aClass = Class.forName("android.os.Trace");
                Method method = aClass.getDeclaredMethod("setAppTracingAllowed", boolean.class);
                // Calls the static Trace.setAppTracingAllowed(true) by reflection; any failure,
                // such as a missing method, is only printed.
                method.invoke(null, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void beginSection(String sectionName) {
        if (GlobalEnv.isProduct() && !releaseEnable) {
            return;
        }
        // Trace sections exist only from API 18; beginSection and endSection must be paired on the
        // same thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Trace.beginSection(sectionName);
        }
    }

    public static void endSection() {
        if (GlobalEnv.isProduct() && !releaseEnable) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Trace.endSection();
        }
    }
}
