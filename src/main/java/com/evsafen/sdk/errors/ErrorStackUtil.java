/*
 * Renders a Throwable as text in the shape of a printed stack trace. The top throwable's class,
 * message and frames come first; on API 19 and above its suppressed throwables follow, then each
 * cause in the chain with a "Caused by: " label. Suppressed throwables of causes are not listed.
 */
package com.evsafen.sdk.errors;

import android.os.Build;

public class ErrorStackUtil {

    public static String getCrashStack(Throwable e){
        StringBuilder sb = new StringBuilder();

        sb.append(getSingleThrowableStack(e, "", "")).append('\n');

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Throwable[] suppressed = e.getSuppressed();
            if (suppressed != null) {
                for (Throwable t : suppressed) {
                    sb.append(getSingleThrowableStack(t, "Suppressed: ", "\t")).append('\n');
                }
            }
        }

        Throwable cause = e.getCause();
        while (cause != null) {
            sb.append(getSingleThrowableStack(cause, "Caused by: ", "\t")).append('\n');
            cause = cause.getCause();
        }

        return sb.toString();
    }

    /**
     * Writes one header line with the label, class name and message, then one "at" line per frame;
     * prefix adds a tab for nested entries.
     */
    private static String getSingleThrowableStack(Throwable t, String desc, String prefix) {
        StringBuilder sb = new StringBuilder();
        sb.append(desc).append(t.getClass().getName()).append(' ').append(t.getMessage()).append('\n');

        StackTraceElement[] elements = t.getStackTrace();
        if (elements != null) {
            for (StackTraceElement one : elements) {
                sb.append(prefix).append("\tat ").append(one.toString()).append('\n');
            }
        }

        return sb.toString();
    }
}
