/*
 * Watches a path for files closed after writing. On each event it starts a new thread that reloads
 * the parameter map through UncaughtExceptionManager.getFileParam and passes every entry to
 * GlobalEnv.overrideEnvironment, keeping that work off the observer's callback thread.
 */
package com.evsafen.sdk.errors.util;

import android.app.Application;
import android.os.FileObserver;
import android.util.Log;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.UncaughtExceptionManager;

import java.util.Map;

/**
 * 参数文件监听
 */
public class ParamFileObserver extends FileObserver {

    private static final String TAG = "ParamFileObserver";
    private Application mApplication;

    public ParamFileObserver(String path, Application application) {
        super(path, FileObserver.CLOSE_WRITE);
        mApplication = application;
    }

    @Override
    public void onEvent(int event, final String path) {
        Log.d(TAG, "path:" + path + " event:" + event);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only an event value exactly equal to CLOSE_WRITE triggers the reload.
                if (event == CLOSE_WRITE) {
                    Map<String, String> attrs = UncaughtExceptionManager.getFileParam(mApplication);
                    for (Map.Entry<String, String> entry : attrs.entrySet()) {
                        GlobalEnv.overrideEnvironment(entry.getKey(), entry.getValue());
                    }
                }
            }
        }).start();
    }

}
