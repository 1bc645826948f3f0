/*
 * Builds monitoring records as JSON and saves them through UELogHelper.saveLog on the log handler
 * thread. The error, exception, warning and info overloads each pass their level to
 * uploadException and then write a logcat line. uploadException packs module, moduleType, pid and
 * level into tags, and the message, stack and extra into extra, then counts one "app_exception".
 * counter, percent and average each post a task that wraps a "wmonitor" object (metricName,
 * handleType, value, tags, extra) with an "entry_key". saveLog retries every second while the
 * helper throws.
 */
package com.evsafen.sdk.uelog;

import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelogutil.ULErrorStackUtil;
import com.evsafen.sdk.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class WmonitorUtils {

    public static final String TAG = "WmonitorUtils";

    /**
     * handleType is "Counter" for counter and percent and "Stats" for average.
     */
    private static final String KEY_HANDLE_TYPE = "handleType";
    private static final String HANDLE_TYPE_COUNTER = "Counter";
    private static final String HANDLE_TYPE_STAT = "Stats";

    private static final String KEY_EXTRA = "extra";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_VALUE = "value";
    private static final String KEY_METRIC_NAME = "metricName";
    /**
     * Metric that uploadException reports; records with this name also get package_info.
     */
    private static final String METRIC_NAME_EXCEPTION = "app_exception";

    /**
     * Shared instance put in place of null tags or extra; nothing here writes to it, so every such
     * record shows an empty object.
     */
    private static final JSONObject EMPTY_JSON_OBJECT = new JSONObject();

    /**
     * These level strings end up in the errorType tag.
     */
    public static final String LEVEL_ERROR = "error";
    public static final String LEVEL_EXCEPTION = "exception";
    public static final String LEVEL_WARNING = "warning";
    public static final String LEVEL_INFO = "info";

    /**
     * uploadException only queues the record on the log handler, so this logcat line may appear
     * before the record is saved.
     */
    public static void error(String module, String moduleType, String msg) {
        uploadException(LEVEL_ERROR, module, moduleType, msg, null, null);
        Log.e(module, msg);
    }

    public static void error(String module, String moduleType, String msg, Throwable throwable) {
        uploadException(LEVEL_ERROR, module, moduleType, msg, throwable, null);
        Log.e(module, msg, throwable);
    }

    public static void error(String module, String moduleType, String msg, Throwable throwable, JSONObject jsonObject) {
        uploadException(LEVEL_ERROR, module, moduleType, msg, throwable, jsonObject);
        Log.e(module, msg, throwable);
    }

    /**
     * Both exception and info log to logcat at info priority; only the errorType tag tells them
     * apart.
     */
    public static void exception(String module, String moduleType, String msg) {
        uploadException(LEVEL_EXCEPTION, module, moduleType, msg, null, null);
        Log.i(module, msg);
    }

    public static void exception(String module, String moduleType, String msg, Throwable throwable) {
        uploadException(LEVEL_EXCEPTION, module, moduleType, msg, throwable, null);
        Log.i(module, msg, throwable);
    }

    /**
     * A non-null extra takes the place of msg under errorInfo; see uploadException.
     */
    public static void exception(String module, String moduleType, String msg, Throwable throwable, JSONObject extra) {
        uploadException(LEVEL_EXCEPTION, module, moduleType, msg, throwable, extra);
        Log.i(module, msg, throwable);
    }

    public static void warning(String module, String moduleType, String msg) {
        uploadException(LEVEL_WARNING, module, moduleType, msg, null, null);
        Log.w(module, msg);
    }

    public static void warning(String module, String moduleType, String msg, Throwable throwable) {
        uploadException(LEVEL_WARNING, module, moduleType, msg, throwable, null);
        Log.w(module, msg, throwable);
    }

    public static void warning(String module, String moduleType, String msg, Throwable throwable, JSONObject extra) {
        uploadException(LEVEL_WARNING, module, moduleType, msg, throwable, extra);
        Log.w(module, msg, throwable);
    }

    public static void info(String module, String moduleType, String msg) {
        uploadException(LEVEL_INFO, module, moduleType, msg, null, null);
        Log.i(module, msg);
    }

    public static void info(String module, String moduleType, String msg, Throwable throwable) {
        uploadException(LEVEL_INFO, module, moduleType, msg, throwable, null);
        Log.i(module, msg, throwable);
    }

    public static void info(String module, String moduleType, String msg, Throwable throwable, JSONObject extra) {
        uploadException(LEVEL_INFO, module, moduleType, msg, throwable, extra);
        Log.i(module, msg, throwable);
    }

    /**
     * 按级别将异常、错误等以计数形式上报Wmonitor
     */
    private static void uploadException(String level, String module, String moduleType, String msg, Throwable throwable, JSONObject extra) {
        try {
            JSONObject tags = new JSONObject();
            JSONObject extra2 = new JSONObject();

            tags.put("module", module);
            tags.put("moduleType", moduleType);
            tags.put("pid", GlobalEnv.getPid());

            // 级别写入errorType字段
            tags.put("errorType", level);

            // An empty or null msg adds no errorInfo.
            if (!TextUtils.isEmpty(msg)) {
                extra2.put("errorInfo", msg);
            }
            if (throwable != null) {
                extra2.put("crashStack", ULErrorStackUtil.getCrashStack(throwable));
            }

            // When extra is given it overwrites the msg text under errorInfo, so a record carries
            // one or the other.
            if (extra != null) {
                extra2.put("errorInfo", extra);
            }

            // Example: warning("UELog", "uelog_logsize_exceed1M", "x") yields tags {module:
            // "UELog", moduleType: "uelog_logsize_exceed1M", pid, errorType: "warning"} and extra
            // {errorInfo: "x"}, counted once.
            counter(METRIC_NAME_EXCEPTION, 1, tags, extra2);

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }


    /**
     * The value is folded into the metric name and the count is always 1; percent("hit", 0.25, …)
     * records metricName "hit_0.25", a Counter with value 1.
     */
    public static void percent(final String metricsName, final double d, final JSONObject tags, final JSONObject extra) {
        // The record is built and saved on the handler from obtainLogHandler; with
        // UELogHelperBlogImpl that is the single "blog-handler" thread, so records are saved in
        // the order they were posted.
        UELogHelper.getInstance().obtainLogHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "percent: " + metricsName + "__" + d + "__" + tags + "__" + extra);
                JSONObject jsonObject = new JSONObject();
                try {
                    JSONObject wmonitor = new JSONObject();
                    wmonitor.put(KEY_METRIC_NAME, metricsName + "_" + d);
                    wmonitor.put(KEY_HANDLE_TYPE, HANDLE_TYPE_COUNTER);
                    wmonitor.put(KEY_VALUE, 1);
                    wmonitor.put(KEY_TAGS, tags == null ? EMPTY_JSON_OBJECT : tags);
                    wmonitor.put(KEY_EXTRA, extra == null ? EMPTY_JSON_OBJECT : extra);

                    // Only app_exception records get package_info.
                    if (METRIC_NAME_EXCEPTION.equals(metricsName)) {
                        appendPackageInfo(jsonObject);
                    }

                    jsonObject.put("wmonitor", wmonitor);
                    jsonObject.put("entry_key", metricsName);

                } catch (JSONException e) {
                    Log.e(TAG, "Error while save monitor data: " + metricsName);
                }

                // This runs even after a JSONException, so a partly filled object can still be
                // saved.
                saveLog(jsonObject);
            }
        });
    }

    /**
     * The increment is stored as the value of a Counter record.
     */
    public static void counter(final String metricsName, final double increment, final JSONObject tags, final JSONObject extra) {
        UELogHelper.getInstance().obtainLogHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "counter: " + metricsName + "__" + increment + "__" + tags + "__" + extra);
                JSONObject jsonObject = new JSONObject();
                try {
                    JSONObject wmonitor = new JSONObject();
                    wmonitor.put(KEY_METRIC_NAME, metricsName);
                    wmonitor.put(KEY_HANDLE_TYPE, HANDLE_TYPE_COUNTER);
                    wmonitor.put(KEY_VALUE, increment);
                    wmonitor.put(KEY_TAGS, tags == null ? EMPTY_JSON_OBJECT : tags);
                    wmonitor.put(KEY_EXTRA, extra == null ? EMPTY_JSON_OBJECT : extra);

                    if (METRIC_NAME_EXCEPTION.equals(metricsName)) {
                        appendPackageInfo(jsonObject);
                    }

                    jsonObject.put("wmonitor", wmonitor);
                    jsonObject.put("entry_key", metricsName);

                } catch (JSONException e) {
                    Log.e(TAG, "Error while save monitor data: " + metricsName);
                }

                saveLog(jsonObject);
            }
        });
    }

    /**
     * The average is stored as the value of a Stats record.
     */
    public static void average(final String metricsName, final double average, final JSONObject tags, final JSONObject extra) {
        UELogHelper.getInstance().obtainLogHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "average: " + metricsName + "__" + average + "__" + tags + "__" + extra);
                JSONObject jsonObject = new JSONObject();
                try {
                    JSONObject wmonitor = new JSONObject();
                    wmonitor.put(KEY_METRIC_NAME, metricsName);
                    wmonitor.put(KEY_HANDLE_TYPE, HANDLE_TYPE_STAT);
                    wmonitor.put(KEY_VALUE, average);
                    wmonitor.put(KEY_TAGS, tags == null ? EMPTY_JSON_OBJECT : tags);
                    wmonitor.put(KEY_EXTRA, extra == null ? EMPTY_JSON_OBJECT : extra);

                    if (METRIC_NAME_EXCEPTION.equals(metricsName)) {
                        appendPackageInfo(jsonObject);
                    }

                    jsonObject.put("wmonitor", wmonitor);
                    jsonObject.put("entry_key", metricsName);
                } catch (JSONException e) {
                    Log.e(TAG, "Error while save monitor data: " + metricsName);
                }

                saveLog(jsonObject);
            }
        });
    }

    /**
     * Adds a fixed project_id with version 0; a failure here is logged and the record is saved
     * without package_info.
     */
    private static void appendPackageInfo(JSONObject jsonObject) {
        try {
            JSONObject package_info = new JSONObject();
            package_info.put("project_id", "evsafen-app-android");
            package_info.put("version", 0);
            jsonObject.put("package_info", package_info);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while append package info: " + e.getMessage());
        }
    }

    /**
     * On any Throwable it logs the stack and reposts this same method after 1000 ms on the log
     * handler, so it retries every second until saveLog returns normally. UELogHelperBlogImpl
     * returns quietly before startTimer, so that case is not retried.
     */
    private static void saveLog(final JSONObject finalObject) {
        // 保存失败时延迟1秒重试
        try {
            UELogHelper.getInstance().saveLog(finalObject);
        } catch (Throwable tr) {
            Log.e(TAG, ULErrorStackUtil.getCrashStack(tr));
            UELogHelper.getInstance().obtainLogHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    saveLog(finalObject);
                }
            }, 1000);
        }
    }
}
