/*
 * Keeps the process's Application for static access. init stores it when the application is
 * created. Before that, getApplication asks android.app.ActivityThread.currentApplication through
 * reflection, caches the result, and returns null if reflection fails. getContext builds on
 * getApplication and turns any failure, including a null application, into an
 * IllegalArgumentException.
 */
package com.evsafen.sdk.utils;

import android.app.Application;
import android.content.Context;

import com.evsafen.standardwormpex.application.OnApplicationCreate;

/**
 * Application 工具箱
 */
public class ApplicationUtil {
    public static ApplicationUtil instance = new ApplicationUtil();

    private static Application application;

    @OnApplicationCreate
    public static void init(final Application app) {
        application = app;
    }

    public static Application getApplication() {
        if (application != null) {
            return application;
        } else {
            try {
                // The reflection result may itself be null; it is cached as is, so later calls
                // retry.
                Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                Object activityThread = activityThreadClass.getDeclaredMethod("currentApplication").invoke(null);
                application = (Application) activityThread;
                return application;
            } catch (Exception e) {
                Log.e("ApplicationUtil", "getApplication() invoke fail:" + e.getMessage());
                return null;
            }
        }

    }

    /**
     * Return the context of Application object.
     * <p>Just use the official interface.</p>
     *
     * @return the context of Application object
     */
    public static Context getContext() {
        try {
            return ApplicationUtil.getApplication().getApplicationContext();
        } catch (Throwable throwable) {
            Log.e("wtf", "wtf...");
            throw new IllegalArgumentException(("null application"));
        }
    }
}
