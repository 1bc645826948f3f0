/*
 * Wraps the SDK Log, prefixing every tag with "QP>".
 */
package com.obdetro.reswizard.core;

import com.evsafen.sdk.utils.Log;

public class QPLog {

    public static void u(String tag, String log) {
        // Sends the message at error level first, then again through Log.u.
        e(tag, log);
        Log.u("QP>" + tag, log);
    }

    public static void i(String tag, String log) {
        Log.i("QP>" + tag, log);
    }

    public static void e(String tag, String log) {
        Log.e("QP>" + tag, log);
    }
}
