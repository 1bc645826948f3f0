/*
 * Restarts the app process while it is in the background once an update for the main project's
 * package has been prepared. The constructor registers an app-state listener. Going to the
 * background schedules two checks on the main handler: one after 5 s that acts only when no
 * activities remain, and one after 2 min that acts regardless. Returning to the foreground cancels
 * both checks. Each check kills the process only if ResWizard has a prepared package for the main
 * project.
 */
package com.obdetro.react.init;

import com.obdetro.reswizard.core.ResWizard;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.Log;

public class QpReload {

    /**
     * 120000 ms, which is two minutes after the app goes to the background.
     */
    public static final int TIME_REPLACE_QP_ONBACKGROUND = 120000;
    /** {@value} ms, app 退到后台后, 多久检测桥接包更新 */
    public static final int TIME_REPLACE_QP_ONQUIT = 5000;

    private static final String TAG = QpReload.class.getSimpleName();
    private Runnable mBackgroundReplaceAction = new Runnable() {
        @Override
        public void run() {
            doReplace();
        }
    };
    private Runnable mQuitReplaceAction = new Runnable() {
        @Override
        public void run() {
            if (ActivityStackUtil.getActivityHolders().isEmpty()) {
                doReplace();
            }
        }
    };

    public QpReload(){
        AppStateUtil.addAppStateListener(new AppStateUtil.AppState() {
            @Override
            public boolean onBackground() {
                HandlerProvider.getMainHandler().postDelayed(mBackgroundReplaceAction, TIME_REPLACE_QP_ONBACKGROUND);
                HandlerProvider.getMainHandler().postDelayed(mQuitReplaceAction, TIME_REPLACE_QP_ONQUIT);
                Log.i(TAG, "App background. Check qp update in 5s and 2min");
                return false;
            }

            @Override
            public boolean onForeground() {
                // removeCallbacks finds these because each Runnable is a single field instance,
                // the same object that was posted.
                HandlerProvider.getMainHandler().removeCallbacks(mBackgroundReplaceAction);
                HandlerProvider.getMainHandler().removeCallbacks(mQuitReplaceAction);
                Log.i(TAG, "App foreground. remove all callback");
                return false;
            }
        }, true);
    }

    private void doReplace(){
        String releasePid = RnxInitHelper.mainProjectId + "_android";
        if (ResWizard.getInstance().getPreparedPackage(releasePid) != null){
            Log.d(TAG, "replace package " + releasePid);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
