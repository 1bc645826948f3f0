/*
 * Decides whether the calling code runs in the app's main process by matching the current pid and
 * package name against ActivityManager's running process list. Also declares a native method that
 * returns a KeyStore.
 */
package com.obdetro.react.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.security.KeyStore;
import java.util.List;

public class ProcessUtils {

    // True when a running process has this pid and the package name as its process name
    public static boolean isMainProcess(Context aContext) {
        boolean result = false;
        ActivityManager manager = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = manager.getRunningAppProcesses();
        String pkgName = aContext.getPackageName();
        int pid = android.os.Process.myPid();
        // The running process list may be null, in which case the result stays false.
        if (runningProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo info : runningProcesses) {
                // A process with a matching pid but a name other than the package name, such as a
                // secondary process, yields false.
                if (info.pid == pid && pkgName.equals(info.processName)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Has no Java body; calling it before a native library that provides it is loaded throws
     * UnsatisfiedLinkError.
     */
    public static native KeyStore getKeyStore();

}
