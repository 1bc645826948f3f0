/*
 * Reads memory figures from ActivityManager and checks for su, turning failures into sentinel
 * results (-1 or null) instead of exceptions.
 */
package com.evsafen.sdk.errors.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Process;
import android.util.Pair;

import java.util.List;

public class AppUtils {
    /**
     * Scans the running processes for this process's pid and returns its Dalvik private dirty
     * memory, which Debug.MemoryInfo reports in kB. Returns -1 when the list is null, the process
     * isn't listed, or a RuntimeException occurs.
     */
    public static int getAppRamUsage(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> apps = am.getRunningAppProcesses();
            if(apps != null) {
                for(ActivityManager.RunningAppProcessInfo i : apps) {
                    if(i.pid == Process.myPid()) {
                        Debug.MemoryInfo[] mems = am.getProcessMemoryInfo(new int[]{i.pid});
                        return mems[0].dalvikPrivateDirty;
                    }
                }
            }
        } catch (RuntimeException e) {
            // ignored, fall through to -1
        }

        return -1;
    }

    /**
     * Get device memory infomation. retuen Pair<available, total>. unit MB
     *
     * @param context
     * @return <available, total>
     */
    public static Pair<Double, Double> getDeviceRamUsage(Context context) {
        try {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(memoryInfo);
            // Both figures are divided by 1048576 (2^20) to give megabytes; for example,
            // 2147483648 bytes becomes 2048.
            double availableMegs = memoryInfo.availMem / 1048576L;
            double totalMegs = memoryInfo.totalMem / 1048576L;
            return new Pair<>(availableMegs, totalMegs);
        } catch (RuntimeException e) {
            // ignored, fall through to null
        }

        return null;
    }

    public static boolean isRoot(){
        // True only when the shell command's result field is 0.
        return ShellUtils.execCommand("type su", false).result == 0;
    }
}
