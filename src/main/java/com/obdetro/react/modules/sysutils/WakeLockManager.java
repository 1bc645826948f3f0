/*
 * Holds one screen-bright wake lock, created lazily from the application context on the first
 * acquire and reused afterwards; every method synchronizes on the single instance.
 */
package com.obdetro.react.modules.sysutils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the screen on (a screen wake lock) from acquire until release.
 */
public class WakeLockManager {
    private static final WakeLockManager sInstance = new WakeLockManager();

    private PowerManager.WakeLock mWakeLock;

    public static WakeLockManager getInstance() {
        return sInstance;
    }

    @SuppressWarnings("deprecation")
    public synchronized void acquire(Context context) {
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "RNXSysUtils:idle");
            // With counting off, repeated acquire calls need just one release to drop the lock.
            mWakeLock.setReferenceCounted(false);
        }
        mWakeLock.acquire();
    }

    public synchronized void release() {
        // Does nothing before the first acquire or when the lock is already released.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    public synchronized boolean isAcquire() {
        return mWakeLock != null && mWakeLock.isHeld();
    }
}
