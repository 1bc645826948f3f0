/*
 * Application base that stores itself as a static context in attachBaseContext and records the
 * boot time. In onCreate it runs recovery-model handling before the parent's setup; in processes
 * other than the main one it also initializes the global environment and the crash handler.
 */
package com.evsafen.sdk.tinker;

import android.content.Context;
import android.os.SystemClock;

import com.evsafen.GlobalEnvInitHelper;
import com.evsafen.sdk.errors.UncaughtExceptionHandlerInitHelper;
import com.evsafen.sdk.recovery.RecoveryModelManager;
import com.evsafen.sdk.utils.ProcessUtils;
import com.evsafen.standardwormpex.annotation.AcceptPropHelper;
import com.evsafen.standardwormpex.application.StandardEvsafenApplication;

public class BaseApplication extends StandardEvsafenApplication {
    /**
     * return the context
     *
     * @return context
     */
    private static Context getContext() {
        // Throws if called before attachBaseContext has set mContext.
        if (mContext == null) {
            throw new RuntimeException("");
        }
        return mContext;
    }

    private static Context mContext;
    public static long sInitBootTime;

    //Module Recovery Model
    @Override
    public void onCreate() {
        // Runs before super.onCreate, so recovery handling comes ahead of the parent's
        // initialization.
        RecoveryModelManager.getInstance().initAndHandleRecoveryModel(this);
        super.onCreate();
        if (!ProcessUtils.isInMainProcess(this)) {
            AcceptPropHelper.assign();
            GlobalEnvInitHelper.init(this);
            UncaughtExceptionHandlerInitHelper.init(this);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        sInitBootTime = SystemClock.elapsedRealtime();
        super.attachBaseContext(base);
        if (mContext == null) {
            mContext = this;
        }
    }
}
