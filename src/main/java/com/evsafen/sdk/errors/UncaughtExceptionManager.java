/*
 * Builds the key/value parameters that crash reports carry and offers diagnostic helpers.
 * generateCrashInfo starts from getCommonParam, which gathers device, build, app state,
 * environment and exception fields. When gid or deviceId is unknown it merges in a JSON parameter
 * file shared between processes, and then lets registered listeners add or overwrite entries. exec
 * runs a shell command on a worker thread with a timeout and an output cap, and getAllThreadInfos
 * dumps the stack of every thread in a fixed order. One lazily created ObjectMapper serves both
 * JSON reading and JSON writing.
 */
package com.evsafen.sdk.errors;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.util.AppUtils;
import com.evsafen.sdk.errors.util.DiskUtil;
import com.evsafen.sdk.errors.util.ErrorStackUtil;
import com.evsafen.sdk.errors.util.NetworkUtils;
import com.evsafen.sdk.errors.util.ObjectInspectUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class UncaughtExceptionManager {

    private static final String TAG = "UncaughtExceptionManage";

    public interface OnExceptionListener {

        /**
         * 向崩溃参数中补充自定义信息
         */
        void onUncaughtException(Thread thread, Throwable ex, Map<String, String> paramMap);
    }

    /**
     * Additions are synchronized on this list; generateCrashInfo walks it in the order listeners
     * were added.
     */
    private static final List<OnExceptionListener> mListeners = new ArrayList<>();

    public static void addExceptionListener(OnExceptionListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    private static ObjectMapper sObjectMapper;

    /**
     * Both t and ex may be null; with a null ex, crashMsg and crashStack are empty strings.
     */
    public static Map<String, String> generateCrashInfo(Thread t,
                                                        Throwable ex, Application application) {
        Map<String, String> paramMap = getCommonParam(ex, application);

        try {
            // The loop sits inside the try, so a listener that throws stops the listeners after
            // it, while the entries already added stay in the map.
            for (OnExceptionListener listener : mListeners) {
                listener.onUncaughtException(t, ex, paramMap);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Error while handle exception listener", e);
        }

        return paramMap;
    }

    /**
     * Any failure part way through is logged, and the map is returned with whatever keys were set
     * before the error.
     */
    public static Map<String, String> getCommonParam(Throwable ex, Application application) {
        Map<String, String> paramMap = new HashMap<>();
        try {
            paramMap.put("pid", GlobalEnv.getPid());
            String key = "gid";
            // A missing gid or deviceId is recorded as "UNKNOWN"; that marker triggers the
            // parameter-file fallback at the end.
            paramMap.put(key, GlobalEnv.getEnvironment(key) == null ? "UNKNOWN" : GlobalEnv.getEnvironment(key));
            paramMap.put("vid", GlobalEnv.getVid());
            paramMap.put("platform", "android");
            paramMap.put("deviceId", GlobalEnv.getEnvironment("deviceId") == null ? "UNKNOWN" : GlobalEnv.getEnvironment("deviceId"));
            paramMap.put("osVersion", Build.VERSION.RELEASE + "");
            paramMap.put("isRooted", AppUtils.isRoot() + "");
            paramMap.put("mobileBrand", Build.BRAND);
            paramMap.put("mobileModel", Build.MODEL);
            paramMap.put("deviceInfoJsonDetails", getDetailInformation(application));

            paramMap.put("buildType", getBuildTypeStr());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            paramMap.put("crashTime", simpleDateFormat.format(new Date()));
            // The crash type is fixed at "1" for every map built here.
            paramMap.put("crashType", "1");
            paramMap.put("appState", getAppState(application));
            // Milliseconds since UncaughtExceptionHandlerInitHelper.init; for example, init at
            // 5000 and a crash at 65000 gives "60000".
            paramMap.put("durationOfUse", (SystemClock.elapsedRealtime() - UncaughtExceptionHandlerInitHelper.sInitTime) + "");

            Map<String, String> environments = GlobalEnv.getEnvironments();
            if (environments.size() > 0) {
                for (Map.Entry<String, String> entry : environments.entrySet()) {
                    String key1 = entry.getKey();
                    String value = entry.getValue();
                    // Environment entries with an empty key or value are skipped; non-empty ones
                    // overwrite same-named keys set above, including gid and deviceId.
                    if (!TextUtils.isEmpty(key1) && !TextUtils.isEmpty(value)) {
                        paramMap.put(key1, value);
                    }
                }
            }

            paramMap.put("crashMsg", ex != null ? ex.toString() : "");
            paramMap.put("crashStack", ex != null ? ErrorStackUtil.getCrashStack(ex) + "" : "");

            // When either id is still unknown, every key from the shared parameter file overwrites
            // the current value, not only the missing ids.
            if ("UNKNOWN".equals(paramMap.get("gid")) || "UNKNOWN".equals(paramMap.get("deviceId"))) {
                paramMap.putAll(getFileParam(application));
            }
        } catch (Throwable e) {
            Log.e(TAG, "Error while save crash info", e);
        }

        return paramMap;
    }

    public static String getAppState(Context paramContext) {
        ActivityManager activityManager = (ActivityManager) paramContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return "unknown";
        }

        // A null list, like a missing ActivityManager, gives "unknown" rather than a guess.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return "unknown";
        }

        boolean isForeground = false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Foreground only when this process's own entry has IMPORTANCE_FOREGROUND; any other
            // importance, or no entry for this pid, gives "background".
            if (appProcess.pid == android.os.Process.myPid() && appProcess.importance ==
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                isForeground = true;
                break;
            }
        }

        return isForeground ? "foreground" : "background";
    }

    /**
     * Pause in milliseconds between lock attempts when no lock is returned.
     */
    public static final int LOCK_WAIT_EACH_TIME = 10; // ms

    public static final int MAX_LOCK_ATTEMPTS = 3;

    /**
     * Returns the file's JSON as a string map, or an empty map if the file is missing, unreadable
     * or not valid JSON.
     */
    public static Map<String, String> getFileParam(Application application) {
        // 读取子进程参数文件
        File file = getProcessParamFile(application);

        FileInputStream fileInputStream = null;
        FileLock lock = null;
        try {
            fileInputStream = new FileInputStream(file);
            int attempts = 0;
            // Up to MAX_LOCK_ATTEMPTS tries: a null lock sleeps LOCK_WAIT_EACH_TIME ms, and an
            // exception is logged and counted as a try. Reading goes ahead even if no lock was
            // taken.
            while (attempts < MAX_LOCK_ATTEMPTS) {
                attempts++;
                try {
                    lock = fileInputStream.getChannel().lock();
                    if (lock == null) {
                        Thread.sleep(LOCK_WAIT_EACH_TIME);
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "getInfoLock Thread failed time:" + LOCK_WAIT_EACH_TIME);
                }
            }

            byte[] bytes = new byte[1024];
            StringBuilder sb = new StringBuilder();
            int len;
            while ((len = fileInputStream.read(bytes)) != -1) {
                // Each chunk is decoded on its own with the platform default charset.
                sb.append(new String(bytes, 0, len));
            }
            if (sObjectMapper == null) {
                sObjectMapper = new ObjectMapper();
            }
            String json = sb.toString();
            Map<String, String> param = sObjectMapper.readValue(json, new TypeReference<HashMap<String, String>>() {
            });
            return param;
        } catch (Exception e) {
            Log.e(TAG, ErrorStackUtil.getCrashStack(e));
        } finally {
            // The lock is released before the stream is closed, and each step catches its own
            // IOException so that one failure does not skip the other.
            if (lock != null) {
                try {
                    lock.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return new HashMap<>();
    }

    private static final String CRASH_SUB_PROGRESS_FOLDER = "sub_progress_dir";

    private static final String CRASH_SUB_PROGRESS_PARAM = "sub_progress_param.txt";

    public static File getProcessParamFile(Application application) {
        // getDir creates the private directory if needed, so every process of the app resolves the
        // same file path.
        File dir = application.getDir(CRASH_SUB_PROGRESS_FOLDER, Context.MODE_PRIVATE);
        return new File(dir, CRASH_SUB_PROGRESS_PARAM);
    }

    private static String getBuildTypeStr() {
        // Product takes precedence over beta; any other build is reported as "dev".
        return GlobalEnv.isProduct() ? "prod" : GlobalEnv.isBeta() ? "beta" : "dev";
    }

    /**
     * Returns a JSON object string; a null application gives just "{}", and a serialization
     * failure gives "".
     */
    private static String getDetailInformation(Application application) {
        Map<String, Object> paramMap = new HashMap<>();
        if (application != null) {
            paramMap.put("freeInternalDiskSpace", DiskUtil.getAvailableInternalMemorySize());
            paramMap.put("freeExternalDiskSpace", DiskUtil.getAvailableExternalMemorySize());
            paramMap.put("build", ObjectInspectUtil.getAllFieldFromClass(Build.class, null));
            paramMap.put("buildVersionCode", ObjectInspectUtil.getAllFieldFromClass(Build.VERSION.class, null));

            paramMap.put("WifiName", NetworkUtils.getSSID(application) + "");
            paramMap.put("networkType", NetworkUtils.getCurrentNetType(application));

            paramMap.put("appRam", AppUtils.getAppRamUsage(application) + " kb");

            Pair<Double/*可用内存MB*/, Double/*总内存 MB*/> pair = AppUtils.getDeviceRamUsage(application);
            if (pair != null) {
                // The string shows pair.second first and pair.first in parentheses, with no
                // decimals; for example 3712.4 and 7850.0 give "7850MB(3712MB)".
                paramMap.put("deviceRam", String.format(Locale.CHINA, "%.0fMB(%.0fMB)", pair.second, pair.first));
            }

            try {// 内存使用情况
                ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
                int pid = android.os.Process.myPid();
                // Only this process's entry is measured; the break stops after the first pid
                // match.
                for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
                    if (info.pid == pid) {
                        Debug.MemoryInfo memoryInfo = activityManager.getProcessMemoryInfo(new int[]{info.pid})[0];
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // On API 23 and up, the platform's memory stat keys are added to the
                            // map next to the fixed PSS and dirty fields below.
                            Map<String, String> memoryStats = memoryInfo.getMemoryStats();
                            paramMap.putAll(memoryStats);
                        }

                        paramMap.put("dalvikPss", memoryInfo.dalvikPss + "");
                        paramMap.put("nativePss", memoryInfo.nativePss + "");
                        paramMap.put("otherPss", memoryInfo.otherPss + "");
                        paramMap.put("dalvikPrivateDirty", memoryInfo.dalvikPrivateDirty + "");
                        paramMap.put("nativePrivateDirty", memoryInfo.nativePrivateDirty + "");
                        paramMap.put("otherPrivateDirty", memoryInfo.otherPrivateDirty + "");

                        break;
                    }
                }
            } catch (RuntimeException e) {
            }
        }

        try {
            if (sObjectMapper == null) {
                sObjectMapper = new ObjectMapper();
            }
            return sObjectMapper.writeValueAsString(paramMap);
        } catch (JsonProcessingException e) {
            return "";
        }
    }

    /**
     * @param cmd script
     * @return result content body
     */
    public static String exec(final String cmd, long timeout, final int limit) {
        // The output starts with a header naming the command, and the result, error, exit code,
        // timeout and length lines are appended after it.
        StringBuilder sb = new StringBuilder("------- " + cmd + " -------");
        try {
            final CountDownLatch latch = new CountDownLatch(1);
            // Holds the process started on the worker thread so the caller can destroy it on
            // timeout; access on both sides is synchronized on this array.
            final Process[] processRef = new Process[1];
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String result;
                        String error;
                        int value;
                        Process process = Runtime.getRuntime().exec(cmd);
                        synchronized (processRef) {
                            processRef[0] = process;
                        }
                        result = readStream(process.getInputStream());
                        if (!TextUtils.isEmpty(result)) {
                            // Keeps roughly the last limit characters, cut at a line start. For
                            // example, with 5000 chars and limit 1000, end is 4000 and the text
                            // after the first newline at or after index 4000 is kept; if no such
                            // newline exists, the last 1000 chars are kept.
                            if (result.length() > limit) {
                                int end = result.length() - limit;
                                int nextLineIndex = result.indexOf("\n", end);
                                if (nextLineIndex > 0) {
                                    result = result.substring(nextLineIndex + 1);
                                } else {
                                    result = result.substring(end);
                                }
                            }
                            sb.append("\nresult:\n").append(result);
                        }

                        // Stderr is read only after stdout reaches end of stream.
                        error = readStream(process.getErrorStream());
                        if (!TextUtils.isEmpty(error)) {
                            sb.append("\nerror:\n").append(error);
                        }

                        value = process.waitFor();
                        sb.append("\nwaitFor: ").append(value);
                        // The latch is released before destroy, so the caller may return as soon
                        // as the exit code has been appended.
                        latch.countDown();
                        process.destroy();
                    } catch (Throwable e) {
                        String crashStack = ErrorStackUtil.getCrashStack(e);
                        sb.append("\n").append(crashStack);
                        latch.countDown();
                        Log.e(TAG, crashStack);
                    }
                }
            }, "EXEC_SHELL").start();
            latch.await(timeout, TimeUnit.MILLISECONDS);
            // A count still above zero means the worker did not finish within timeout ms; the
            // process is destroyed if it had already started.
            if (latch.getCount() > 0) {
                sb.append("\nTimeout: ").append(timeout);
                synchronized (processRef) {
                    if (processRef[0] != null) {
                        processRef[0].destroy();
                    }
                }
            }
            // The number appended is the builder's length before this line is added.
            sb.append("\nend_length: ").append(sb.length());
            String result = sb.toString();
            Log.i(TAG, cmd + " -> length: " + result.length());
            return result;
        } catch (Throwable e) {
            String crashStack = ErrorStackUtil.getCrashStack(e);
            sb.append("\n").append(crashStack);
            Log.e(TAG, crashStack);
            return sb.toString();
        }
    }

    /**
     * Joins lines with '\n' and adds no trailing newline; an empty stream gives "".
     */
    private static String readStream(InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
        String line;
        while ((line = reader.readLine()) != null) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line);
        }
        inputStream.close();
        reader.close();
        return sb.toString();
    }

    public static String getAllThreadInfos() {
        try {
            Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
            // Returns "" when no threads are reported and null if building the dump throws.
            if (allStackTraces != null && !allStackTraces.isEmpty()) {
                List<Pair<Thread, StackTraceElement[]>> threads = new ArrayList<>();
                for (Map.Entry<Thread, StackTraceElement[]> entry : allStackTraces.entrySet()) {
                    threads.add(new Pair<>(entry.getKey(), entry.getValue()));
                }

                final Map<String, String> threadAliases = new HashMap<>();
                // Aliases "1" to "4" put these threads first, in this order, because digit
                // characters sort before letters; for example "main" becomes "1", which sorts
                // ahead of "Binder:1".
                threadAliases.put("main", "1");
                threadAliases.put("mqt_js", "2");
                threadAliases.put("mqt_native_modules", "3");
                threadAliases.put("AsyncTask #1", "4");
                Collections.sort(threads, new Comparator<Pair<Thread, StackTraceElement[]>>() {
                    @Override
                    public int compare(Pair<Thread, StackTraceElement[]> t1, Pair<Thread, StackTraceElement[]> t2) {
                        return trans(t1.first.getName()).compareTo(trans(t2.first.getName()));
                    }

                    String trans(String threadName) {
                        if (threadName == null) {
                            // A null name sorts as the empty string, ahead of every alias.
                            return "";
                        }
                        return threadAliases.containsKey(threadName) ? threadAliases.get(threadName) : threadName;
                    }
                });

                // The dump starts with the thread count, then one header line per thread with its
                // frames indented by four spaces, each in the form class.method(file:line).
                StringBuilder sb = new StringBuilder("ThreadCount: ");
                sb.append(threads.size());
                for (Pair<Thread, StackTraceElement[]> pair : threads) {
                    Thread thread = pair.first;
                    sb.append("\n[Thread: ").append(thread.getName())
                            .append(" State:").append(thread.getState())
                            .append(" Priority:").append(thread.getPriority())
                            .append("]");
                    for (StackTraceElement element : pair.second) {
                        sb.append("\n    ")
                                .append(element.getClassName())
                                .append(".")
                                .append(element.getMethodName())
                                .append("(")
                                .append(element.getFileName())
                                .append(":")
                                .append(element.getLineNumber())
                                .append(")");
                    }
                    sb.append("\n");
                }

                return sb.toString();
            }
            return "";
        } catch (Throwable e) {
            Log.e(TAG, ErrorStackUtil.getCrashStack(e));
        }

        return null;
    }
}
