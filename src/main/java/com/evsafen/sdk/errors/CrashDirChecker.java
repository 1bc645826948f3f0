/*
 * A single TimerTask instance re-sends files left in the crash directory. startTimer stores the
 * Application used by run, cancels any earlier timer and schedules the task. Each run passes every
 * entry's absolute path to CrashSendService.
 */
package com.evsafen.sdk.errors;

import android.app.Application;
import android.util.Log;

import com.evsafen.sdk.errors.util.CHFileUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Periodically resends crash files left in the crash directory.
 */

public class CrashDirChecker extends TimerTask {
    private static final String TAG = "CrashDirChecker";
    private static final CrashDirChecker ourInstance = new CrashDirChecker();
    private Application mApplication;
    private Timer mTimer;

    public static CrashDirChecker getInstance() {
        return ourInstance;
    }


    @Override
    public void run() {
        Log.d(TAG, "\u5b9a\u65f6\u68c0\u67e5\u5d29\u6e83\u903b\u8f91");
        File crashDir = CHFileUtils.getCrashDir(mApplication);
        String[] list = crashDir.list();
        // File.list() returns null when the directory is missing or cannot be read.
        if (list == null) return;
        for (String fileName : list) {
            fileName = crashDir.getAbsolutePath() + "/" + fileName;
            CrashSendService.sendCrash(mApplication, fileName);
        }
    }

    public void startTimer(Application application) {
        mApplication = application;
        stopTimer();
        mTimer = new Timer(TAG);
        // First run after 1000 ms, then every 100 * 1000 = 100,000 ms, which is 100 seconds.
        mTimer.schedule(this, 1000, 100 * 1000);
    }

    public void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }


}
