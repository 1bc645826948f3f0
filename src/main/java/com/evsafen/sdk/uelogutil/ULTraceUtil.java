/*
 * Wraps android.os.Trace sections and does nothing below API 18; each traceBegin needs a matching
 * traceEnd on the same thread.
 */
package com.evsafen.sdk.uelogutil;

import android.os.Build;
import android.os.Trace;

public class ULTraceUtil {
    public static void traceBegin(String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Trace.beginSection(name);
        }
    }

    public static void traceEnd() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Trace.endSection();
        }
    }
}
