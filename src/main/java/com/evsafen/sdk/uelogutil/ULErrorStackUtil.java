/*
 * Formats a Throwable and its chain of causes into text shaped like a printed Java stack trace.
 * Each throwable gets one block, and each "Caused by: " block has an extra tab before its "at"
 * lines.
 */
package com.evsafen.sdk.uelogutil;

import android.os.Build;

public class ULErrorStackUtil {

    public static String getCrashStack(Throwable crash) {

        StringBuilder sb = new StringBuilder();
        sb.append(getSingleThrowableStack(crash, "", ""));
        sb.append('\n');

        if (Build.VERSION.SDK_INT >= 19) {
            // 获取 Suppressed: 的Stack Trace
            Throwable[] throwables = new Throwable[0];
            if (throwables != null && throwables.length > 0) {
                for (Throwable throwable : throwables) {
                    sb.append(getSingleThrowableStack(throwable, "Suppressed: ", "\t"));
                    sb.append('\n');
                }
            }
        }
        // 获取Cause:的Stack Trace
        Throwable cause = crash;
        // Each step moves to getCause() until it returns null. For example, a RuntimeException
        // wrapping an IOException gives the RuntimeException block, a blank line, then "Caused by:
        // java.io.IOException ..." followed by tab-indented frames.
        while ((cause = cause.getCause()) != null) {
            sb.append(getSingleThrowableStack(cause, "Caused by: ", "\t"));
            sb.append('\n');
        }

        return sb.toString();
    }

    private static String getSingleThrowableStack(Throwable throwable, String titlePrefix, String indexPrefix) {
        StringBuilder sb = new StringBuilder();
        sb.append(titlePrefix);
        sb.append(throwable.getClass().getName());
        sb.append(' ');
        // getMessage() may be null, and StringBuilder then appends the text "null".
        sb.append(throwable.getMessage());
        sb.append('\n');
        StackTraceElement[] stackTraceElements = throwable.getStackTrace();
        if (stackTraceElements != null) {
            for (StackTraceElement element : stackTraceElements) {
                sb.append(indexPrefix).append("\tat ").append(element.toString());
                sb.append('\n');
            }
        }
        return sb.toString();
    }
}
