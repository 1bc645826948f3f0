/*
 * Sets up crash reporting when the application is created. It first registers a listener that adds
 * app version fields to each crash parameter map. Then, outside the process named after the
 * package plus ":crash_service", it initialises Bugly, the in-app uncaught handler, resending of
 * stored crashes, the file descriptor manager and the parameter file observer. Bugly's crash
 * callback merges common crash info from UncaughtExceptionManager with data from callbacks
 * registered through addCrashHandleCallback. The static version fields, flags and Bugly id are
 * read when init or a crash callback runs, so they must be assigned before that moment.
 */
package com.evsafen.sdk.errors;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.FileObserver;
import android.os.SystemClock;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.test.TestCrashProvider;
import com.evsafen.sdk.errors.util.CHFileUtils;
import com.evsafen.sdk.errors.util.ErrorStackUtil;
import com.evsafen.sdk.errors.util.FileDescriptorManager;
import com.evsafen.sdk.errors.util.ParamFileObserver;
import com.evsafen.sdk.errors.util.ProcessUtils;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UncaughtExceptionHandlerInitHelper {

    private static final String TAG = "UncaughtInitHelper";

    /**
     * 当前的APP 版本名称
     */
    public static String versionName;
    /**
     * 当前的APP 版本号
     */
    public static String versionCode;
    /**
     * 打包构建编号
     */
    public static String buildNumber;
    /**
     * Passed to the uncaught handler's init inside init(), so it must be set before init runs; a
     * later change has no effect here.
     */
    public static boolean sInitBreakPad = false;
    public static boolean sInitJavaCrashCollector = false;
    /**
     * Bugly app id used by initBugly; it is read once during init.
     */
    public static String sBuglyId;
    public static Application sApplication;

    /**
     * Elapsed-realtime timestamp of init; getCommonParam subtracts it to get durationOfUse, so if
     * init never ran the duration counts from device boot.
     */
    public static long sInitTime = 0;
    private static ParamFileObserver fileObserver;

    @OnApplicationCreate
    public static void init(Application application) {
        sApplication = application;
        sInitTime = SystemClock.elapsedRealtime();
        Log.i("OnApplicationCreate", String.format("%s: CRASH_ENABLE_NATIVE_CRASH_COLLECTOR=%s CRASH_ENABLE_JAVA_CRASH_COLLECTOR=%s",
                UncaughtExceptionHandlerInitHelper.class.getSimpleName(), sInitBreakPad, sInitJavaCrashCollector));

        // The listener runs at crash time, so it picks up the version fields as they are then, not
        // as they were at init.
        UncaughtExceptionManager.addExceptionListener(new UncaughtExceptionManager.OnExceptionListener() {
            @Override
            public void onUncaughtException(Thread thread, Throwable ex, Map<String, String> paramMap) {
                // Despite the key, this value is the current process name looked up by pid, not
                // the package name.
                paramMap.put("applicationId", ProcessUtils.getProcessName(android.os.Process.myPid()));
                paramMap.put("appVersionName", versionName);
                // A null versionCode becomes the text "null" here, because of the string
                // concatenation.
                paramMap.put("appVersionCode", versionCode + "");
                paramMap.put("buildNumber", buildNumber);
            }
        });

        // Runs in every process, including the crash service process, unlike the block below.
        TestCrashProvider.init();

        String process = ProcessUtils.getCurrentProcessName(application);
        // 崩溃上报进程内不做初始化
        if (!process.equals(application.getPackageName() + ":crash_service")) {
            initBugly(application);

            // The two static flags decide which collectors the handler turns on; they take
            // whatever values were set before this call.
            EvsafenUncaughtExceptionHandler.getInstance().init(application, sInitBreakPad, sInitJavaCrashCollector);

            initMainProcess(application);

            FileDescriptorManager.getInstance().init();

            initParamObserver(application);

            // The crash test broadcast is for test builds only.
            if (!GlobalEnv.isProduct()) {
                CrashBroadcastReceiver.getInstance().register();
            }
        }

    }

    private static void initParamObserver(Application application) {
        String observerFilePath = UncaughtExceptionManager.getProcessParamFile(application).getAbsolutePath();
        Log.d("EvsafenUncaught", "observerFilePath:" + observerFilePath);
        // Kept in a field: a FileObserver that is garbage collected stops watching.
        fileObserver = new ParamFileObserver(observerFilePath, application);
        fileObserver.startWatching();
        // Calls the handler once by hand with CLOSE_WRITE, so the file's current contents get the
        // same handling as after a write, without waiting for a real write.
        fileObserver.onEvent(FileObserver.CLOSE_WRITE, "");
    }

    private static void initMainProcess(Application application) {
        // Only the main process resends stored crashes and runs the directory timer, so secondary
        // processes do not send the same files twice.
        if (ProcessUtils.isInMainProcess(application)) {
            CrashDirChecker.getInstance().startTimer(application);

            File crashDir = CHFileUtils.getCrashDir(application);
            // listFiles returns null when the path is not a directory or cannot be read; these
            // checks skip the loop in that case and when the directory is empty.
            if (crashDir.isDirectory() && crashDir.listFiles() != null && crashDir.listFiles().length != 0) {
                File[] files = crashDir.listFiles();
                for (File oldCrash : files) {
                    // Each file in the crash directory is passed to CrashSendService by its
                    // absolute path, one call per file.
                    CrashSendService.sendCrash(application, oldCrash.getAbsolutePath());
                }
            }
        }

    }

    private static void initBugly(final Application application) {
        Log.i("OnApplicationCreate", String.format("BuglyInitHelper: BUGLY_APP_ID=%s", sBuglyId));

        Context context = application.getApplicationContext();
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(application);
        // The strategy must be fully configured here, because initCrashReport below takes it as an
        // argument.
        changeVersionNameOnAppDebugMode(application, strategy);
        setAppCrashCallback(application, strategy);
        setUploadProcess(application, strategy);
        // 初始化Bugly，正式版本关闭debug，其余版本开启debug
        boolean debug = !GlobalEnv.isProduct();
        CrashReport.initCrashReport(context, sBuglyId, debug, strategy);
        CrashReport.setIsDevelopmentDevice(context, debug);
        // This copies the environment map as it is now; afterwards only gid and deviceId changes
        // reach Bugly, through the listener below.
        for (Map.Entry<String, String> entry : GlobalEnv.getEnvironments().entrySet()) {
            CrashReport.putUserData(context, entry.getKey(), entry.getValue());
        }

        GlobalEnv.addEnvironmentListener(new GlobalEnv.EnvironmentListener() {
            @Override
            public void notifyMapChanged(String key, String value) {
                Log.d("EvsafenUncaught", String.format("key:%s  value:%s", key, value));
                // gid becomes Bugly's user id, while deviceId is stored as user data; other keys
                // are only logged.
                if ("gid".equals(key)) {
                    CrashReport.setUserId(value);
                } else if ("deviceId".equals(key)) {
                    CrashReport.putUserData(application, "deviceId", value);
                }
            }
        });
    }

    private static void setUploadProcess(Application application,
                                         CrashReport.UserStrategy strategy) {
        String processName = ProcessUtils.getProcessName(android.os.Process.myPid());
        // 设置是否为上报进程
        strategy.setUploadProcess((processName == null) || processName.equals(application.getPackageName()));
    }

    /**
     * 设置应用崩溃的回调
     */
    private static void setAppCrashCallback(final Application application,
                                            CrashReport.UserStrategy strategy) {
        strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {

            /**
             * 合并通用崩溃信息与已注册回调返回的自定义数据
             */
            @Override
            public synchronized Map<String, String> onCrashHandleStart(int crashType,
                                                                       String errorType, String errorMessage, String errorStack) {
                // The map always comes back, even if empty or partial, because any error in the
                // steps below is caught and logged.
                Map<String, String> map = new HashMap<>();
                try {
                    // Null thread and exception give empty crashMsg and crashStack; Bugly passes
                    // its own error fields to the callbacks separately.
                    Map<String, String> crashInfo = UncaughtExceptionManager.generateCrashInfo(null, null, application);
                    if (crashInfo != null) {
                        map.putAll(crashInfo);
                    }

                    // Callbacks run in the order they were added; a later callback's keys
                    // overwrite earlier ones and the common crash info.
                    for (CrashReport.CrashHandleCallback callback : callbackList) {
                        Map<String, String> temp = callback.onCrashHandleStart(crashType, errorType, errorMessage, errorStack);
                        if (temp != null && temp.size() > 0) {
                            map.putAll(temp);
                        }
                    }
                } catch (Throwable e) {
                    Log.e(TAG, ErrorStackUtil.getCrashStack(e));
                }
                return map;
            }

            /**
             * 按顺序拼接已注册回调返回的额外数据，没有数据时返回 null
             */
            @Override
            public synchronized byte[] onCrashHandleStart2GetExtraDatas(int crashType,
                                                                        String errorType, String errorMessage, String errorStack) {
                try {
                    List<byte[]> byteList = new ArrayList<>();
                    int allDataLength = 0;
                    // Collects non-empty results first so the total length is known before one
                    // array is allocated.
                    for (CrashReport.CrashHandleCallback callback : callbackList) {
                        byte[] extraDatas = callback.onCrashHandleStart2GetExtraDatas(crashType, errorType,
                                errorMessage, errorStack);
                        if (extraDatas != null && extraDatas.length > 0) {
                            byteList.add(extraDatas);
                            allDataLength += extraDatas.length;
                        }
                    }

                    // When no callback gave any bytes, the result is null rather than an empty
                    // array.
                    if (allDataLength == 0) {
                        return null;
                    }

                    byte[] allBytes = new byte[allDataLength];

                    int index = 0;
                    for (byte[] temp : byteList) {
                        // Each chunk is copied right after the previous one; for example, chunks
                        // of 3 and 5 bytes fill positions 0–2 and 3–7 of an 8-byte array.
                        System.arraycopy(temp, 0, allBytes, index, temp.length);
                        index += temp.length;
                    }

                    return allBytes;
                } catch (Throwable e) {
                    Log.e(TAG, ErrorStackUtil.getCrashStack(e));
                }
                return null;
            }

        });
    }

    /**
     * A copy-on-write list lets the crash callbacks loop over it while other threads add or remove
     * entries, with no ConcurrentModificationException.
     */
    private static List<CrashReport.CrashHandleCallback> callbackList = new CopyOnWriteArrayList<>();

    /**
     * Duplicates are kept, so a callback added twice runs twice; remove takes out one occurrence
     * at a time.
     */
    public static void addCrashHandleCallback(CrashReport.CrashHandleCallback callback) {
        callbackList.add(callback);
    }

    public static void removeCrashHandleCallback(CrashReport.CrashHandleCallback callback) {
        callbackList.remove(callback);
    }

    private static void changeVersionNameOnAppDebugMode(Application application,
                                                        CrashReport.UserStrategy strategy) {
        // Only non-product builds get the suffix, so release reports keep the real version.
        if (GlobalEnv.isProduct()) return; // 不改动 正式版本
        try {
            PackageInfo packageInfo = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), 0);
            // This local variable hides the static versionName field; the suffix comes from the
            // installed package info, not from that field.
            String versionName = packageInfo.versionName;
            // For example "2.3.0" is reported as "2.3.0-debug", while "2.3.0-dev" or "1.0-btag5"
            // stay as they are.
            if (!versionName.matches(".*(btag|debug|dev).*")) {
                strategy.setAppVersion(versionName + "-debug");
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }
    }



}
