/*
 * Adds startup logging and a patch check that retries until it succeeds. applicationOnCreate logs
 * boot timing and the behavior marker "p", then registers activity lifecycle callbacks. The first
 * onActivityCreated builds a main-looper Runnable that calls UpdatePatchUtil.checkUpdate2 with
 * that activity and the pid and vid. On a failed response the Runnable posts itself again after 10
 * seconds, so checks repeat until one succeeds. Activity starts log marker "f", and onTrimMemory
 * in the main process logs "b" once the UI is hidden.
 */
package com.obdetro.kit.application;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.obdetro.kit.update.UpdatePatchUtil;
import com.obdetro.react.utils.ProcessUtils;
import com.evsafen.sdk.tracking.DebugLogger;
import com.evsafen.sdk.tinker.BaseApplication;
import com.evsafen.sdk.utils.AppContext;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.LogUtil;

public abstract class RNXBaseCustomerApplication extends RNXBaseApplication {

    /**
     * The value is in milliseconds, as postDelayed expects, so 10 * 1000 gives a 10 second wait.
     */
    private static final int UPDATE_DELAY_URGENT = 10 * 1000; //补丁检查失败后重试的间隔
    /**
     * Static so the callback inside patchRunnable can post the same Runnable again by naming the
     * field; both are assigned only when the first activity is created.
     */
    private static Handler patchHandler;
    private static Runnable patchRunnable;

    public RNXBaseCustomerApplication(Application application, int pid, boolean isDebug, long vid, long gid, Intent intent) {
        super(application, pid, isDebug, vid, gid, intent);
    }

    @Override
    protected void applicationOnCreate() {
        super.applicationOnCreate();
        // sInitBootTime is logged as the attachBaseContext moment next to the onCreate timestamp
        // below, so the log shows the gap between the two startup phases.
        DebugLogger.getInstance(getApplication()).log("AppBehavior",
                "Application.attachBaseContext: " + BaseApplication.sInitBootTime);
        long initInvokeTime = System.currentTimeMillis();
        DebugLogger.getInstance(getApplication()).log("AppInit",
                "Application.onCreate: " + initInvokeTime);

        DebugLogger.getInstance(getApplication()).log("behavior_type", "p");
        registerApplicationLifecycle();
    }

    private void registerApplicationLifecycle() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            boolean haveCheckUpdate = false;
            // These flags are fields of this one callback object, so the patch-check setup below
            // runs for the first created activity only and later activities skip it.
            boolean havePatchCheckUpdate = false;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                DebugLogger.getInstance(AppContext.get()).log("onActivityCreated: " + activity.toString());
                if (!haveCheckUpdate) {
                    haveCheckUpdate = true;
                }
                if (!havePatchCheckUpdate) {
                    havePatchCheckUpdate = true;
                    // Posting through a main-looper Handler runs the first check on the main
                    // thread after this callback returns, not inside it.
                    patchHandler = new Handler(Looper.getMainLooper());
                    patchRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // The activity captured here is the first one created, and the static
                            // patchRunnable keeps referring to it for every retry.
                            UpdatePatchUtil.checkUpdate2(activity, getPid(), getVid(), new UpdatePatchUtil.PatchResultCallback() {
                                @Override
                                public void onResponseResult(boolean success) {
                                    LogUtil.info("UpdatePatchUtil", "onResponse: " + success);
                                    if (!success) {
                                        // Each failed response queues one more run of the same
                                        // Runnable 10 s later, and a success queues nothing, which
                                        // ends the loop.
                                        HandlerUtil.getMainHandler().postDelayed(patchRunnable, UPDATE_DELAY_URGENT);
                                    }
                                }
                            });

                        }
                    };
                    patchHandler.post(patchRunnable);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                DebugLogger.getInstance(AppContext.get()).log("onActivityStarted: " + activity.toString());
                // Logged on every activity start, alongside "p" at application create and "b" when
                // memory is trimmed after the UI is hidden.
                DebugLogger.getInstance(getApplication()).log("behavior_type", "f");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                DebugLogger.getInstance(AppContext.get()).log("onActivityResumed: " + activity.toString());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                DebugLogger.getInstance(AppContext.get()).log("onActivityPaused: " + activity.toString());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                DebugLogger.getInstance(AppContext.get()).log("onActivityStopped: " + activity.toString());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                DebugLogger.getInstance(AppContext.get()).log("onActivityDestroyed: " + activity.toString());
            }
        });
    }


    @Override
    public void onTrimMemory(int level) {
        // Only the main process forwards the trim to super and logs; other processes ignore it
        // entirely.
        if (ProcessUtils.isMainProcess(getApplication())) {
            super.onTrimMemory(level);

            // TRIM_MEMORY_UI_HIDDEN and every higher level mean the app's UI is no longer visible,
            // so all of them log the marker "b".
            if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                DebugLogger.getInstance(getApplication()).log("behavior_type", "b");
            }
        }
    }
}
