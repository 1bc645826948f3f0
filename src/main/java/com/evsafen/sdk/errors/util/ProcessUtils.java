package com.evsafen.sdk.errors.util;

import android.app.ActivityManager;
import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Names of the app's processes, e.g. "com.garronix.school" for the main process and
 * "com.garronix.school:crash_service" for the crash upload service.
 */
public class ProcessUtils {

    /**
     * The name the process of pid was started under, read from /proc/pid/cmdline; null when it
     * cannot be read.
     */
    public static String getProcessName(int pid) {
        FileInputStream in = null;
        try {
            in = new FileInputStream("/proc/" + pid + "/cmdline");
            // cmdline puts a NUL after the name, before any arguments, so reading stops at the
            // first NUL. A name longer than 256 bytes is cut.
            byte[] bytes = new byte[256];
            int len = in.read(bytes);
            int end = 0;
            // An empty file reads -1, which leaves end at 0 and gives null.
            while (end < len && bytes[end] != 0) {
                end++;
            }
            return end > 0 ? new String(bytes, 0, end).trim() : null;
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * The name of this process as the system lists it, else as /proc gives it; "" when neither
     * knows it, never null.
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The system list can be null or miss this process, so /proc is the fallback.
        List<ActivityManager.RunningAppProcessInfo> processInfos = am == null ? null : am.getRunningAppProcesses();
        if (processInfos != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                if (processInfo.pid == pid && processInfo.processName != null) {
                    return processInfo.processName;
                }
            }
        }
        String name = getProcessName(pid);
        return name == null ? "" : name;
    }

    public static boolean isInMainProcess(Context context) {
        // True only when the name equals the package name. A ":" suffixed process, or one whose
        // name is unknown (""), is not main.
        return context.getPackageName().equals(getCurrentProcessName(context));
    }
}
