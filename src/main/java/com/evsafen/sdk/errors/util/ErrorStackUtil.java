/*
 * Builds a printable stack trace string: first the throwable itself, then any suppressed
 * exceptions, then each cause down the chain, with every block followed by an extra newline.
 * Suppressed exceptions are included only on API 19 and above, where getSuppressed exists.
 */
package com.evsafen.sdk.errors.util;

import android.os.Build;

public class ErrorStackUtil {
    public static String getCrashStack(Throwable throwable){
        StringBuilder throwableStack = new StringBuilder();
        try {
            // 尝试添加自己单独实现的
            throwableStack.append(getSingleThrowableStack(throwable, "", ""));
            throwableStack.append('\n');
            if (Build.VERSION.SDK_INT >= 19) {
                Throwable[] supressions = throwable.getSuppressed();
                if (supressions != null) {
                    for (Throwable t : supressions) {
                        throwableStack.append(getSingleThrowableStack(t, "Suppressed: ", "\t"));
                        throwableStack.append('\n');
                    }
                }
            }
            Throwable currentCause  = throwable;
            while ((currentCause = currentCause.getCause()) != null) {
                throwableStack.append(getSingleThrowableStack(currentCause, "Caused by: ", "\t"));
                throwableStack.append('\n');
            }
        } catch (Throwable e) {
            // If building fails, the partial text is discarded and replaced by a short report
            // holding the original and the new exception messages.
            throwableStack = new StringBuilder("getCrashStackError \n")
                    .append("originThrowable: ").append(throwable.getMessage())
                    .append("\n")
                    .append("newThrowable: ").append(e.getMessage());
        }
        return throwableStack.toString();
    }

    private static String getSingleThrowableStack(Throwable throwable, String prePattern,String preStack) {
        StringBuilder throwableStack = new StringBuilder();
        // The header line is the prefix, the class name and the message; a null message prints as
        // "null". Every frame line starts with preStack, then a tab and "at ", so suppressed and
        // cause frames get two tabs.
        throwableStack.append(prePattern).append(throwable.getClass().getName()).append(' ').append(throwable.getMessage()).append('\n');
        StackTraceElement[] stackElements = throwable.getStackTrace();
        if (stackElements != null) {
            for (StackTraceElement stack : stackElements) {
                throwableStack.append(preStack).append("\tat ").append(stack.toString()).append('\n');
            }
        }
        return throwableStack.toString();
    }
}
