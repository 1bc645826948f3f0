/*
 * Turns a reported native crash into a Java-side crash report. handleNativeCrash reports at most
 * once per process, guarded by an AtomicBoolean. It finds the Java thread whose name matches the
 * reported one, and wraps that thread's stack in a Throwable. It builds the report map through
 * UncaughtExceptionManager and adds a thread dump and logcat output, then hands everything to
 * CrashSendService. The private equals helper decides which thread matches.
 */
package com.evsafen.sdk.errors;

import android.app.Application;
import android.util.Log;

import com.evsafen.sdk.errors.util.ErrorStackUtil;
import com.evsafen.standardwormpex.initutils.QUtil;

import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loads the breakpad native library when the class loads; a load failure is only logged.
 */
public class CrashHandler {

    static {
        QUtil.traceBegin("breakpadLoadSo");
        try {
            System.loadLibrary("breakpad");
        } catch (Throwable e) {
            Log.i("native_crash","load breakpad fail..",e);
        } finally {
            QUtil.traceEnd();
        }
    }

    /**
     * Flips to true on the first report and never resets, so later calls are only logged even if
     * the first report failed.
     */
    private static final AtomicBoolean sent = new AtomicBoolean(false);

    public native void initBreakPad(String dumpPath);

    public static native void testNativeCrash();

    public static void handleNativeCrash(String type, String threadName) {
        if (!sent.compareAndSet(false, true)) {
            Log.e("handleNativeCrash", "ignore_repeat_crash:" + type+" threadName:"+threadName);
            return;
        }
        try {
            Application applicationContext = UncaughtExceptionHandlerInitHelper.sApplication;
            Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
            Thread faultThread = null;
            StackTraceElement[] stack = null;
            // If no thread name matches, faultThread and stack stay null and are passed on that
            // way.
            for (Map.Entry<Thread, StackTraceElement[]> entry : allStackTraces.entrySet()) {
                if (equals(threadName,entry.getKey().getName())) {
                    faultThread = entry.getKey();
                    stack = entry.getValue();
                    break;
                }
            }
            final StackTraceElement[] finalCurrentStack = stack;
            // Overriding getStackTrace makes the report carry the matched thread's stack instead
            // of this handler's own call stack.
            Map<String, String> map = UncaughtExceptionManager.generateCrashInfo(faultThread, new Throwable("Native Crash") {

                @Override
                public StackTraceElement[] getStackTrace() {
                    return finalCurrentStack;
                }
            }, applicationContext);
            String allThreadInfos = UncaughtExceptionManager.getAllThreadInfos();
            // 80 * 1024 = 81,920 characters; a longer thread dump is replaced by a short
            // placeholder.
            if (allThreadInfos != null && allThreadInfos.length() > 80 * 1024) {
                allThreadInfos = "over 81920";
            }
            map.put("crashType", "3");
            // _pageHistory is taken out of the map so it travels as its own argument to sendCrash.
            String pageHistory = map.remove("_pageHistory");
            // Dumps the main and events logcat buffers with the threadtime format.
            String mainLog = UncaughtExceptionManager.exec("logcat -d -v threadtime -b main", 1000, 20 * 1024);
            String eventLog = UncaughtExceptionManager.exec("logcat -d -v threadtime -b events", 1000, 5 * 1024);
            CrashSendService.sendCrash(applicationContext, map, type, mainLog, eventLog, pageHistory, allThreadInfos);
        } catch (Throwable e) {
            // Failures are only logged, so the once-only flag stays set.
            Log.e("CrashHandler", ErrorStackUtil.getCrashStack(e));
        }
    }

    // Native thread names are truncated to 15 characters, so longer names are matched by prefix/suffix
    private static boolean equals(String threadName, String name) {
        if (name == null || threadName == null) {
            return false;
        }
        // Trace: a reported name of 14 characters must equal the Java name exactly. A name of 15
        // or more matched against Java "main" succeeds when the package name ends with it.
        if (threadName.length()<15){
            return threadName.equals(name);
        } else if(name.equals("main")) {
            return UncaughtExceptionHandlerInitHelper.sApplication.getPackageName().endsWith(threadName);
        }

        // A Java name shorter than 15 characters cannot match a reported name of 15 or more.
        if (name.length()<15){
            return false;
        }
        // Names with "@" are matched by prefix, names with "." by suffix, and the rest by prefix.
        // For example, "worker-pool-thr" matches "worker-pool-thread-7" because it is a prefix.
        if (name.contains("@")){
            return name.startsWith(threadName);
        }else if (name.contains(".")){
            return name.endsWith(threadName);
        }else {
            return name.startsWith(threadName);
        }

    }

    public static native KeyStore getKeyStore();
}
