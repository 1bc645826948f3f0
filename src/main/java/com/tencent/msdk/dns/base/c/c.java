/*
 * Logs messages under one fixed tag. Debug output appears only while flag a is on, which it is by
 * default; warnings are always logged.
 */
package com.tencent.msdk.dns.base.c;

import android.util.Log;

public class c {
    private static boolean a = true;

    private static String b = "WGGetHostByName";

    public static void a(boolean enabled) {
        a = enabled;
    }

    public static void a(String message) {
        if (a) {
            Log.d(b, message);
        }
    }

    public static void a(String message, Throwable throwable) {
        if (a) {
            Log.d(b, message, throwable);
        }
    }

    public static void b(String message, Throwable throwable) {
        Log.w(b, message, throwable);
    }

}
