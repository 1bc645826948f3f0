package com.evsafen.sdk.errors;

import com.evsafen.sdk.utils.ApplicationUtil;

/**
 * Crash capture for applications that start it themselves (RNXBaseShopApplication): the same
 * set-up as UncaughtExceptionHandlerInitHelper.init.
 */
public class ErrorReporter {
    private static final ErrorReporter sInstance = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return sInstance;
    }

    /**
     * Takes the application from ApplicationUtil, so callers pass no context of their own.
     */
    public void init() {
        UncaughtExceptionHandlerInitHelper.init(ApplicationUtil.getApplication());
    }
}
