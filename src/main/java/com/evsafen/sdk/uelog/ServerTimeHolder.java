/*
 * Estimates server time by tying a server timestamp to SystemClock.elapsedRealtime, which counts
 * on while the device runs and does not follow wall-clock changes. init keeps that anchor in
 * memory while the app is in the foreground, and always saves the server minus elapsed offset and
 * the boot instant to the default shared preferences. When the class loads, initLastServerTime
 * reads values under the same keys through SharedPreferenceUtil. It reuses the saved offset only
 * if the boot instant matches within one second and elapsed time has moved past the saved one;
 * otherwise it clears them. getServerTime prefers the memory anchor, then the saved offset, then
 * the device clock.
 */
package com.evsafen.sdk.uelog;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.SharedPreferenceUtil;

/**
 * 维护时间戳
 */
public class ServerTimeHolder {

    private static final String TAG = "ServerTimeHolder";
    /**
     * Together with sInitialElapsedTime this is the in-memory anchor; either one being 0 means
     * there is no anchor.
     */
    private static long sInitialServerTime;
    private static long sInitialElapsedTime;
    /**
     * Set only during class loading, when the saved offset passes the no-reboot check.
     */
    private static volatile boolean sUseLastServerTime;
    /**
     * Saved server time minus elapsed time, so adding the current elapsedRealtime gives an
     * estimated server time.
     */
    private static long sDiffTime;
    private static final Object mServerTimeLock = new Object();

    private static final String PRE_BOOT_IIME = "pre_boot_time";
    private static final String DIFF_TIME = "diff_time";
    private static final String PRE_POWER_ON_TIME = "pre_power_on_time";
    /**
     * Read here with a default of true and never written by this class.
     */
    private static final String IS_BOOT_TIME_DEPENDABLE = "is_boot_time_dependable";

    static {
        // Runs before any static method, so getServerTime can use a saved offset even before init
        // is called.
        initLastServerTime();
    }

    /**
     * bootTime is the elapsedRealtime at which serverTime was valid; outside the foreground the
     * memory anchor stays as it is, but the values are still saved.
     */
    public static void init(long serverTime, long bootTime) {
        if (AppStateUtil.isOnForeground()) {
            synchronized (mServerTimeLock) {
                ServerTimeHolder.sInitialServerTime = serverTime;
                ServerTimeHolder.sInitialElapsedTime = bootTime;
            }
        }
        long currentTimeMillis = System.currentTimeMillis();
        long bootTimeMillis = SystemClock.elapsedRealtime();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ApplicationUtil.getApplication());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        //server时间对应的开机时长
        editor.putLong(PRE_BOOT_IIME, bootTime);
        //server时间较开机时长的差值
        long diffTime = serverTime - bootTime;
        editor.putLong(DIFF_TIME, diffTime);
        // 记录开机的时间
        long powerOnTime = currentTimeMillis - bootTimeMillis;
        editor.putLong(PRE_POWER_ON_TIME, powerOnTime);
        // apply saves asynchronously, so a crash right after may lose these values.
        editor.apply();
        Log.u(TAG, "Success record serverTime:" + serverTime + ", bootTime:" + bootTime
                + ", diffTime:" + diffTime + ", powerOnTime:" + powerOnTime);

    }

    public static long getServerTime() {
        boolean is_boot_time_dependable = SharedPreferenceUtil.getPreferences(IS_BOOT_TIME_DEPENDABLE, true);
        synchronized (mServerTimeLock) {
            if (sInitialServerTime != 0 && sInitialElapsedTime != 0) {
                // Example: anchor 5,000,000 at elapsed 3,000, and now elapsed 8,000, gives
                // 5,005,000.
                return sInitialServerTime - sInitialElapsedTime + SystemClock.elapsedRealtime();
            }
            //如果没有服务器时间，则取上一次服务器的时间
            if (sUseLastServerTime && is_boot_time_dependable) {
                return sDiffTime + SystemClock.elapsedRealtime();
            }
            //否则的话使用当前时间
            return System.currentTimeMillis();
        }
    }

    private static void initLastServerTime() {
        StringBuilder logStr = new StringBuilder();

        long pre_boot_time = SharedPreferenceUtil.getPreferences(PRE_BOOT_IIME, 0L);
        long pre_power_on_time = SharedPreferenceUtil.getPreferences(PRE_POWER_ON_TIME, 0L);
        sDiffTime = SharedPreferenceUtil.getPreferences(DIFF_TIME, 0L);
        //判断手机是否重启过，只有在没有重启的时候才能使用上次服务器的时间

        if (pre_boot_time == 0 || pre_power_on_time == 0 || sDiffTime == 0) {
            logStr.append("clientTime.");
        } else {
            long clientTime = System.currentTimeMillis();
            long bootTime = SystemClock.elapsedRealtime();
            long currentPowerOnTime = clientTime - bootTime;
            // The 1000 ms tolerance absorbs the gap between the two clock reads; for example, a
            // saved boot instant of 10,000 against a current one of 10,400 passes.
            if (Math.abs(currentPowerOnTime - pre_power_on_time) <= 1000 && bootTime > pre_boot_time) {
                sUseLastServerTime = true;
                // Saves the newest boot instant so the next check compares against it.
                SharedPreferenceUtil.putPreferences(PRE_POWER_ON_TIME, currentPowerOnTime);
                logStr.append("The phone hasn't reboot before.");
            } else {
                // Clearing the values makes later loads fall back to the device clock until init
                // saves a new offset.
                SharedPreferenceUtil.putPreferences(PRE_BOOT_IIME, 0L);
                SharedPreferenceUtil.putPreferences(DIFF_TIME, 0L);
                SharedPreferenceUtil.putPreferences(PRE_POWER_ON_TIME, 0L);
                sDiffTime = 0;
                logStr.append("The phone has reboot before.");
                // The locals are reset only so the log below reports the cleared values.
                pre_boot_time = 0;
                pre_power_on_time = 0;
            }
            logStr.append("Init serverTime use ");
            if (sUseLastServerTime) {
                logStr.append("lastServerTime.");
            } else {
                logStr.append("clientTime.");
            }
            logStr.append(" ClientTime=").append(clientTime)
                    .append(" BootTime=").append(bootTime)
                    .append(" PowerOnTime=").append(currentPowerOnTime)
                    .append(" diffBootTime=").append(currentPowerOnTime - pre_power_on_time);
        }
        logStr.append(" PreBootTime=").append(pre_boot_time)
                .append(" PrePowerOnTime=").append(pre_power_on_time).append(" DiffTime=").append(sDiffTime);
        // The log line is posted to the main handler rather than written during class loading.
        HandlerProvider.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.u(TAG, logStr.toString());
            }
        });
    }

    /**
     * Unlike getServerTime, this gives 0 instead of a fallback when there is no memory anchor.
     */
    public static long getServerTimeToUELogFormat() {
        synchronized (mServerTimeLock) {
            if (sInitialServerTime == 0 || sInitialElapsedTime == 0) {
                return 0L;
            }
            long currentElapsedTime = SystemClock.elapsedRealtime();
            return calculateServerTime(currentElapsedTime);
        }
    }

    private static long calculateServerTime(long currentElapsedTime) {
        long diff = sInitialServerTime + currentElapsedTime;
        return diff - sInitialElapsedTime;
    }

    /**
     * After this, getServerTime falls back to the saved offset or the device clock until init sets
     * a new anchor in the foreground.
     */
    public static void resetServerTime() {
        synchronized (mServerTimeLock) {
            sInitialElapsedTime = 0;
            sInitialServerTime = 0;
        }
    }
}
