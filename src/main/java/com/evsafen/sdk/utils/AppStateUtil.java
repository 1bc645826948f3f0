/*
 * Tracks whether the app is in the foreground by counting started activities, and tells registered
 * AppState listeners when the count moves between zero and one. init must run once with the
 * Application. It registers the counting callbacks, seeds isForeground from the process
 * importance, and attaches a process-lifecycle observer that only logs. A listener returning true
 * from its callback is treated as done and unregistered; one returning false stays for later
 * transitions.
 */
package com.evsafen.sdk.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.ArrayList;
import java.util.List;

public class AppStateUtil {

    /**
     * Current state, read by isOnForeground and isOnBackground; set by init, then flipped only
     * after the listeners of a transition have run.
     */
    private static boolean isForeground;
    /**
     * Number of activities between onStart and onStop across the process.
     */
    private static int activityCount;
    private static boolean isFistStartApp;

    public interface AppState {
        boolean onForeground();

        boolean onBackground();
    }

    public static class AppStateObserver implements LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onStart() {
            Log.u("AppState", "foreground");
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onStop() {
            Log.u("AppState", "background");
        }
    }

    /**
     * Listeners waiting for transitions, guarded by synchronizing on the list itself.
     */
    private static final List<AppState> appStateList = new ArrayList<>(1);

    public static void init(final Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Only the step from 0 to 1 dispatches, so starting a second activity is silent.
                // Listeners run before isForeground becomes true, so isOnForeground still reads
                // false inside onForeground.
                if (activityCount == 0) {
                    // 回到前台;
                    dispatchOnAppForeground();
                    isForeground = true;
                }
                activityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The step from 1 to 0 dispatches background; when moving between two activities
                // the new one starts before the old one stops, so the count does not touch zero.
                activityCount--;
                if (activityCount == 0) {
                    // 回到后台
                    dispatchOnAppBackground();
                    isForeground = false;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
        final ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // Seeds the state for the time before any callback: foreground only if this process's
        // entry reports IMPORTANCE_FOREGROUND, while a null list leaves it false.
        isForeground = false;
        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.pid == android.os.Process.myPid()) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        isForeground = true;
                        break;
                    }
                }
            }
        }
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppStateObserver());
    }

    private static void dispatchOnAppForeground() {
        synchronized (appStateList) {
            // A copy is walked, so a listener can add another (SessionManager made by the first
            // log entry of a page start does) while listeners that return true are removed.
            for (final AppState state : new ArrayList<>(appStateList)) {
                if(state.onForeground()) {
                    appStateList.remove(state);
                }
            }
        }
    }

    private static void dispatchOnAppBackground() {
        synchronized (appStateList) {
            // Same removal rule as the foreground dispatch, walking a copy of the list.
            for (final AppState state : new ArrayList<>(appStateList)) {
                if(state.onBackground()) {
                    appStateList.remove(state);
                }
            }
        }
    }

    public static void addAppStateListener(AppState state) {
        addAppStateListener(state, false);
    }

    /**
     * Returns whether the listener was registered; only the first equal entry is removed.
     */
    public static boolean removeAppStateListener(AppState state) {
        synchronized (appStateList) {
            return appStateList.remove(state);
        }
    }

    /**
     * With triggerNow, the listener is called at once with the current state, outside the lock,
     * and is not stored if it returns true. Without triggerNow, or when it returns false, it is
     * stored for the next transition. A null listener is ignored.
     */
    public static void addAppStateListener(AppState state, boolean triggerNow) {
        if (state == null) {
            return;
        }
        boolean needCache = true; // 默认缓存listener
        if (triggerNow) {
            if (isForeground) {
                if (state.onForeground()) {
                    needCache = false;
                }
            } else {
                if (state.onBackground()) {
                    needCache = false;
                }
            }
        }
        if (needCache) {
            synchronized (appStateList) {
                appStateList.add(state);
            }
        }
    }

    public static boolean isOnForeground() {
        return isForeground;
    }

    public static boolean isOnBackground() {
        return !isForeground;
    }
}
