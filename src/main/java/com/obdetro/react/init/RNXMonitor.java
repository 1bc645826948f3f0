/*
 * Times app startup and per-project bundle loading phases, and reports the durations through
 * WmonitorUtils. Each phase is a begin/end tag pair. Finished tags are copied into the shared
 * sGlobal logger, and every log() call attaches a table of all those tags. Phases that have a
 * watchdog call checkOrWarningBegin, which stores a WarningLogHandler under strcat(key,
 * projectId). Its baseline is the median of the recent durations kept in the "AppInitTime"
 * preferences. checkOrWarningEnd removes and cancels that handler, saves the new duration when no
 * background time overlapped, and returns the background time. Each end call needs an earlier
 * begin with the same tag and projectId.
 */
package com.obdetro.react.init;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.config.ConfigCenter;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.errors.UncaughtExceptionManager;
import com.evsafen.sdk.tinker.BaseApplication;
import com.evsafen.sdk.uelog.WmonitorUtils;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.Log;
import com.evsafen.standardwormpex.initutils.QUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class RNXMonitor {
    private static final String TAG = "RNXMonitor";
    /**
     * Longest duration history kept per warning key; saveTime drops the oldest entries beyond this
     * count.
     */
    private static final int HIS_SIZE = 5;
    /**
     * When the global tag list grows past this, log() keeps only the newest 20 entries, in
     * insertion order.
     */
    private static final int EXTRA_SIZE = 150;
    private static final String IDX_COLD_TOTAL = "appmonitor_total_time";

    /**
     * Created once per process and added as MonitorId to every extra object, so all records from
     * one run share it.
     */
    private static final String ID = UUID.randomUUID().toString();
    private static final String LOG_VERSION = "V10";

    private static final String KEY_GRADS = "warning_grads";
    private static final String DEFAULT_GRADS = "1.25,1.5,2,4,8";
    private static final String KEY_WARNING_LEVEL = "warning_level";

    public static long now() {
        return SystemClock.elapsedRealtime();
    }


    /**
     * Multipliers of the baseline time. The timeoutLevel passed to a warning runner is an index
     * into this array. Each handler receives the array that is current when it is created, and
     * later reloads replace the field with a new array.
     */
    private static double[] sWarnningGrads = {1.25, 1.5, 2, 4, 8};
    /**
     * Runner levels at or above this index report an exception; lower levels are only logged as
     * "fluctuate". With the default of 1, index 0 (1.25x) logs a fluctuation, and index 1 (1.5x)
     * and above report an exception.
     */
    private static int sWarningLevel = 1;

    private static final TagLogger sGlobal = new TagLogger();
    /**
     * Pending watchdogs keyed by strcat(key, projectId). A second begin with the same key replaces
     * the map entry.
     */
    private static Map<String, WarningLogHandler> sWarningMap = new ConcurrentHashMap<>();
    /**
     * Initialized when the class loads, so ApplicationUtil.getContext() must already return a
     * context the first time any RNXMonitor member is used. It holds the duration histories plus
     * the persisted grads and warning level.
     */
    private static SharedPreferences sp = ApplicationUtil.getContext().getSharedPreferences("AppInitTime", Context.MODE_PRIVATE);

    /**
     * Returns the project's logger, creating and registering one on first use. A null projectId
     * throws NullPointerException, because ConcurrentHashMap rejects null keys.
     */
    private static TagLogger getLogger(Map<String, TagLogger> map, String projectId) {
        TagLogger logger = map.get(projectId);
        if (logger == null) {
            logger = new TagLogger();
            map.put(projectId, logger);
        }
        return logger;
    }


    /**
     * Parses a comma-separated list into doubles, for example "1.25,1.5,2,4,8" into five entries.
     * A non-numeric entry throws NumberFormatException to the caller.
     */
    private static double[] transGrads(String gstr) {
        String[] arr = gstr.split(",");
        double[] ret = new double[arr.length];
        for (int i = 0; i < arr.length; i++) {
            ret[i] = Double.valueOf(arr[i]);
        }
        return ret;
    }


    /**
     * Arms a watchdog for one phase. For example, key "appmonitor_rnx_platform", project "p" and
     * default 500 give warnKey "appmonitor_rnx_platform__p". The baseline is the saved median for
     * that key, or 500 when nothing has been saved yet.
     */
    private static void checkOrWarningBegin(String key, String projectId, int baseTime) {
        String warnKey = strcat(key, projectId);
        sWarningMap.put(warnKey, new WarningLogHandler(getBaseTime(warnKey, baseTime), now(), sWarnningGrads, new WarningLogHandler.Runner() {
            @Override
            public void run(int baseTime, long startTime, int timeoutLevel, double[] grads, long bgTime) {
                // A positive bgTime means the app spent part of the phase in the background. Such
                // runs are only logged, with no exception and no counter.
                if (bgTime > 0) {
                    log("WarningType", "ignore_background_warning", "history", sp.getString(warnKey, ""), "baseTime", baseTime, "level", grads[timeoutLevel],
                            "WarningKey", key, "bgTime", bgTime, "ProjectId", projectId);
                    return;
                }
                // The raw history string is included so the report shows which durations produced
                // the baseline.
                JSONObject exInfo = getExtra("history", sp.getString(warnKey, ""), "baseTime", baseTime, "level", grads[timeoutLevel], "bgTime", bgTime);
                if (timeoutLevel >= sWarningLevel) {
                    // The message carries the threshold that was crossed: baseline 500 at grad 1.5
                    // gives "exceed to  750.0".
                    WmonitorUtils.exception("appmonitor", key, "exceed to  " + baseTime * grads[timeoutLevel], null, exInfo);
                    // A dump of all threads is attached to the log so the slow phase can be traced
                    // to what each thread was doing.
                    String stack = UncaughtExceptionManager.getAllThreadInfos();
                    boolean enable = GlobalEnv.isProduct();
                    log("history", sp.getString(warnKey, ""), "baseTime", baseTime, "level", grads[timeoutLevel], "ThreadInfo", stack,
                            "WarningType", "too_long", "WarningKey", key, "ProjectId", projectId, "bgTime", bgTime);
                } else {
                    log("history", sp.getString(warnKey, ""), "baseTime", baseTime, "level", grads[timeoutLevel],
                            "WarningType", "fluctuate", "WarningKey", key, "ProjectId", projectId, "bgTime", bgTime);
                }

                JSONObject dimen = new JSONObject();
                dimen = put(dimen, "projectId", projectId);
                dimen = put(dimen, "level", grads[timeoutLevel]);
                // One "<key>_timeout" counter is bumped for both too_long and fluctuate warnings,
                // with projectId and grad as dimensions.
                WmonitorUtils.counter(key + "_timeout", 1, dimen, exInfo);
            }
        }));
    }


    // Median of the saved history, or the default when nothing was saved yet
    private static int getBaseTime(String key, int defaultTime) {
        String saved = sp.getString(key, null);
        if (saved == null) {
            return defaultTime;
        }
        String[] arr = saved.split(",");
        List<Integer> li = new ArrayList<>(arr.length);
        for (String s : arr) {
            // Every stored entry must be an integer, or Integer.valueOf throws
            // NumberFormatException.
            li.add(Integer.valueOf(s));
        }
        Collections.sort(li);
        // Picks the upper median. Sorted [300,500,700,900] gives index 2, which is 700. Sorted
        // [300,400,900] gives 400.
        return li.get(li.size() / 2);
    }

    /**
     * Writes the newest duration first, followed by older entries, keeping at most HIS_SIZE. With
     * "5,4,3,2,1" saved and a new time of 6, skip is 1, so the first four old entries are kept and
     * the result is "6,5,4,3,2".
     */
    private static void saveTime(String key, int time) {
        StringBuilder sb = new StringBuilder(time + "");
        String saved = sp.getString(key, null);
        if (saved == null) {
            sp.edit().putString(key, sb.toString()).apply();
            return;
        }
        String[] arr = saved.split(",");
        int skip = 0;
        if (arr.length >= HIS_SIZE) {
            skip = arr.length - HIS_SIZE;
            skip += 1;
        }
        for (int i = 0; i < arr.length - skip; i++) {
            sb.append(",");
            sb.append(arr[i]);
        }

        sp.edit().putString(key, sb.toString()).apply();
    }

    /**
     * Logs and swallows any exception from JSONObject.put, such as NaN or infinite doubles, and
     * returns the same object so calls can be nested.
     */
    public static JSONObject put(JSONObject jo, String key, Object object) {
        try {
            jo.put(key, object);
        } catch (Exception e) {
            Log.e(TAG, ErrorStackUtil.getCrashStack(e));
        }
        return jo;
    }

    /**
     * Reads the arguments as alternating key/value pairs. A trailing unpaired key is ignored,
     * pairs with a null key or value are dropped, and a repeated key keeps its last value. The
     * fixed fields are added last, so they overwrite caller pairs with the same names.
     */
    public static JSONObject getExtra(Object... objs) {
        JSONObject jsonObject = new JSONObject();
        if (objs != null && objs.length > 0) {
            for (int i = 1; i < objs.length; i += 2) {
                if (objs[i - 1] != null && objs[i] != null) {
                    jsonObject = put(jsonObject, objs[i - 1].toString(), objs[i]);
                }
            }
        }
        jsonObject = put(jsonObject, "MonitorVersion", LOG_VERSION);
        jsonObject = put(jsonObject, "IsForeground", AppStateUtil.isOnForeground());
        jsonObject = put(jsonObject, "MonitorId", ID);
        return jsonObject;
    }

    /**
     * Convenience form that builds the extras from key/value pairs before writing them.
     */
    public static void log(Object... objs) {
        JSONObject jsonObject = getExtra(objs);
        log(jsonObject);

    }

    /**
     * Sorts a snapshot of the global tags by begin time and writes them as a fixed-width table
     * under "Events:" together with the given fields.
     */
    public static void log(JSONObject jsonObject) {
        List<TagLogger.TTag> all = new ArrayList<>(sGlobal.tags);
        // Trimming affects only later calls. The current snapshot still holds every tag; for
        // example, 151 tags are printed now and only the last 20 remain afterward.
        if (all.size() > EXTRA_SIZE) {
            sGlobal.tags.clear();
            sGlobal.tags.addAll(all.subList(all.size() - 20, all.size()));
        }
        Collections.sort(all, new Comparator<TagLogger.TTag>() {
            @Override
            public int compare(TagLogger.TTag lhs, TagLogger.TTag rhs) {
                if (lhs.begin < rhs.begin) {
                    return -1;
                } else if (lhs.begin == rhs.begin) {
                    return 0;
                }
                return 1;
            }
        });
        StringBuilder sb = new StringBuilder(String.format(Locale.CHINA, "%15s %15s %15s %15s %15s %30s", "During", "FromInit", "Start", "End", "Diff", "TagName"));
        // Diff is a tag's begin minus the previous row's end, so it shows gaps and overlaps
        // between phases. The first row is measured against its own end.
        long t0 = all.size() > 0 ? all.get(0).end : 0;
        // FromInit is measured from BaseApplication.sInitBootTime, the same clock origin used for
        // the cold-start total.
        long tinit = BaseApplication.sInitBootTime;
        long max = 0;
        long maxBlank = 0;
        long allTime = 0;
        for (TagLogger.TTag tag : all) {
            long during = tag.end - tag.begin;
            long initTime = tag.begin - tinit;
            long blkingTime = tag.begin - t0;
            sb.append("\n");
            sb.append(String.format(Locale.CHINA, "%15s %15s %15s %15s %15s %30s", during + "", initTime + "", tag.begin + "", tag.end + "", blkingTime + "", tag.tag));
            t0 = tag.end;
            max = Math.max(max, during);
            maxBlank = Math.max(maxBlank, blkingTime);
            allTime = Math.max(tag.end, allTime);
        }
        String logTags = sb.toString();

        boolean enable = GlobalEnv.isProduct();
        jsonObject = put(jsonObject, "Events:", logTags);
        Log.u(jsonObject);
    }


    /**
     * Returns -1 when no begin is pending for this key. Callers report a duration only when the
     * result is exactly 0, so -1 takes their background branch.
     */
    private static long checkOrWarningEnd(String key, String projectId, boolean save) {
        WarningLogHandler handler = sWarningMap.remove(strcat(key, projectId));
        if (handler == null) {
            return -1;
        }
        long nowTime = now();
        // Background time that BGLogger reports for the span from the handler's start until now.
        long bgtime = BGLogger.getInstance().bgTime(handler.beginTime, nowTime);
        // History is updated only for runs with no background time, so the baseline reflects
        // foreground durations only.
        if (save && bgtime == 0) {
            saveTime(strcat(key, projectId), (int) (nowTime - handler.beginTime));
        }
        // The handler is cancelled even when nothing is saved, so no warning fires after the phase
        // has ended.
        handler.cancel();
        return bgtime;
    }

    private static long checkOrWarningEnd(String key, String projectId) {
        return checkOrWarningEnd(key, projectId, true);
    }

    /**
     * Copies the tag under a project-suffixed name, such as "appmonitor_rnx_biz__p", so tags from
     * different projects stay distinct in the shared table.
     */
    private static void addToGlobal(TagLogger.TTag tag, String projectId) {
        TagLogger.TTag type = new TagLogger.TTag(tag.begin, strcat(tag.tag, projectId));
        type.end = tag.end;
        type.mark = tag.mark;
        sGlobal.tags.add(type);
    }

    /**
     * Joins key and projectId with "__", for example "appmonitor_js_prepare" and "true" give
     * "appmonitor_js_prepare__true". A null side yields the other part alone, and both null yield
     * "".
     */
    private static String strcat(String key, String projectId) {
        if (key == null && projectId == null) {
            return "";
        }
        if (key == null) {
            return projectId;
        }
        if (projectId == null) {
            return key;
        }
        return key + "__" + projectId;
    }


    /**
     * Times the splash activity, with a default baseline of 8000 ms and no project suffix.
     */
    public static class Splash {

        private static final String IDX_TAG = "appmonitor_splash_activity";

        /**
         * When false, end() still cancels the watchdog but does not add the duration to the
         * history.
         */
        private static boolean isCold = true;

        public static void begin() {
            checkOrWarningBegin(sGlobal.begin(IDX_TAG).tag, null, 8000);
        }

        public static void setCold(boolean isCold) {
            Splash.isCold = isCold;
        }

        public static void end() {
            final TagLogger.TTag it = sGlobal.end(IDX_TAG);
            // The tag returned by sGlobal.end supplies the begin and end times used for the
            // reported duration.
            long bgtime = checkOrWarningEnd(it.tag, null, isCold);
            if (bgtime == 0) {
                WmonitorUtils.average(it.tag, it.end - it.begin, null, getExtra());
            } else {
                log("WarningType", "ignore_background_stat", "ignoreValue", it.end - it.begin,
                        "WarningKey", it.tag, "bgTime", bgtime, "bgTime", bgtime);
            }
        }

    }

    /**
     * Scheme-open reporting is off until enable is set to true.
     */
    public static class Cache {
        public static boolean enable = false;

        public static void schemeOpen(String projectId, boolean opened) {
            if (enable) {
                JSONObject dimen = new JSONObject();
                dimen = put(dimen, "projectId", projectId);
                // Reports 1 for an opened scheme and 0 otherwise, as a percentage metric per
                // project.
                WmonitorUtils.percent("appmonitor_scheme_open", opened ? 1 : 0, dimen, getExtra());
            }
        }
    }

    /**
     * Per-project load phases. Only the no-biz, platform and biz phases have watchdogs, with
     * default baselines of 5000, 500 and 10000 ms. The other phases are only recorded into the
     * global table.
     */
    public static class RNX {

        private static final String IDX_TAG = "appmonitor_rnx_no_biz";

        private static Map<String, TagLogger> loggerMap = new ConcurrentHashMap<>();
        /**
         * Filled by platformEnd and read by noBizEnd to tag the no-biz average with the code cache
         * status.
         */
        private static Map<String, String> codeCacheMap = new ConcurrentHashMap<>();


        public static void noBizBegin(String projectId) {
            QUtil.traceBegin("no_biz_start");
            final TagLogger logger = getLogger(loggerMap, projectId);
            final TagLogger.TTag begin = logger.begin(IDX_TAG);
            checkOrWarningBegin(begin.tag, projectId, 5000);
            QUtil.traceEnd();
        }

        public static void noBizEnd(String projectId) {
            QUtil.traceBegin("no_biz_end");
            final TagLogger logger = getLogger(loggerMap, projectId);
            final TagLogger.TTag it = logger.end(IDX_TAG);
            addToGlobal(it, projectId);

            // The check and report run on the shadow handler. The final tag captured here keeps
            // the measured times.
            HandlerProvider.getShadowHandler().post(new Runnable() {
                @Override
                public void run() {
                    long bgTime = checkOrWarningEnd(it.tag, projectId);
                    if (bgTime == 0) {
                        WmonitorUtils.average(it.tag, it.end - it.begin, put(put(new JSONObject(), "projectId", projectId), "codeCacheStatus", codeCacheMap.get(projectId)), getExtra());
                    } else {
                        log("WarningType", "ignore_background_stat", "ProjectId", projectId, "ignoreValue", it.end - it.begin,
                                "WarningKey", it.tag, "bgTime", bgTime);
                    }
                }

            });


            QUtil.traceEnd();
        }

        public static void newModuleBegin(String projectId, String name) {
            // Uses the part after the last dot as the trace name, so "a.b.Foo" becomes "Foo". A
            // name without a dot is used whole, since lastIndexOf returns -1.
            QUtil.traceBegin(name.substring(name.lastIndexOf(".") + 1));
            final TagLogger logger = getLogger(loggerMap, projectId);
            logger.begin("appmonitor_rnx_pkg_" + name);
        }

        public static void newModuleEnd(String projectId, String name) {
            final TagLogger logger = getLogger(loggerMap, projectId);
            TagLogger.TTag it = logger.end("appmonitor_rnx_pkg_" + name);
            addToGlobal(it, projectId);
            QUtil.traceEnd();
        }

        public static void platformBegin(String projectId) {
            // The trace opened here stays open until platformEnd closes it. The biz, module,
            // read-biz, JNI and registry pairs follow the same pattern.
            QUtil.traceBegin("load_plat");
            final TagLogger logger = getLogger(loggerMap, projectId);
            final TagLogger.TTag it = logger.begin("appmonitor_rnx_platform");
            checkOrWarningBegin(it.tag, projectId, 500);
        }

        public static void platformEnd(String projectId, String codecache) {
            final TagLogger logger = getLogger(loggerMap, projectId);
            final TagLogger.TTag it = logger.end("appmonitor_rnx_platform");
            addToGlobal(it, projectId);
            // Ends the watchdog synchronously and saves history, but reports no average for this
            // phase.
            checkOrWarningEnd(it.tag, projectId);
            // Stored after the phase ends, so a later noBizEnd report for the same project can
            // include it.
            codeCacheMap.put(projectId, codecache);
            QUtil.traceEnd();
        }

        public static void bizBegin(String projectId) {
            QUtil.traceBegin("load_biz");
            final TagLogger logger = getLogger(loggerMap, projectId);
            final TagLogger.TTag it = logger.begin("appmonitor_rnx_biz");
            checkOrWarningBegin(it.tag, projectId, 10000);
        }

        public static void bizEnd(String projectId, String codecache) {
            final TagLogger logger = getLogger(loggerMap, projectId);
            final TagLogger.TTag it = logger.end("appmonitor_rnx_biz");
            addToGlobal(it, projectId);
            HandlerProvider.getShadowHandler().post(new Runnable() {
                @Override
                public void run() {
                    long bgTime = checkOrWarningEnd(it.tag, projectId);
                    if (bgTime == 0) {
                        // Unlike noBizEnd, the code cache status comes straight from the caller.
                        WmonitorUtils.average(it.tag, it.end - it.begin, put(put(new JSONObject(), "projectId", projectId), "codeCacheStatus", codecache), getExtra());
                    } else {
                        log("WarningType", "ignore_background_stat", "ProjectId", projectId, "ignoreValue", it.end - it.begin,
                                "WarningKey", it.tag, "bgTime", bgTime);
                    }
                }

            });


            QUtil.traceEnd();

        }

        public static void readBizStart(String projectId) {
            QUtil.traceBegin("read_biz");
            final TagLogger logger = getLogger(loggerMap, projectId);
            logger.begin("appmonitor_rnx_read_biz");
        }

        public static void readBizEnd(String projectId) {
            final TagLogger logger = getLogger(loggerMap, projectId);
            final TagLogger.TTag it = logger.end("appmonitor_rnx_read_biz");
            addToGlobal(it, projectId);
            QUtil.traceEnd();

        }

        public static void loadRNJNIStart(String projectId) {
            QUtil.traceBegin("load_rn_jni");
            final TagLogger logger = getLogger(loggerMap, projectId);
            logger.begin("appmonitor_rnx_load_rn_jni");
        }

        public static void loadRNJNIEnd(String projectId) {
            final TagLogger logger = getLogger(loggerMap, projectId);
            final TagLogger.TTag it = logger.end("appmonitor_rnx_load_rn_jni");
            addToGlobal(it, projectId);
            QUtil.traceEnd();

        }

        /**
         * The bridge, constant, native-props and config-string phases have no trace and no
         * watchdog; they are only recorded.
         */
        public static void bridgeInitializeStart(String projectId) {
            final TagLogger logger = getLogger(loggerMap, projectId);
            logger.begin("appmonitor_rnx_bridge_initialize");
        }

        public static void bridgeInitializeEnd(String projectId) {
            final TagLogger logger = getLogger(loggerMap, projectId);
            final TagLogger.TTag it = logger.end("appmonitor_rnx_bridge_initialize");
            addToGlobal(it, projectId);

        }

        public static void createConstStart(String projectId) {
            final TagLogger logger = getLogger(loggerMap, projectId);
            logger.begin("appmonitor_rnx_create_const");
        }

        public static void createConstEnd(String projectId) {
            final TagLogger logger = getLogger(loggerMap, projectId);
            final TagLogger.TTag it = logger.end("appmonitor_rnx_create_const");
            addToGlobal(it, projectId);

        }

        public static void nativePropsStart(String projectId) {
            final TagLogger logger = getLogger(loggerMap, projectId);
            logger.begin("appmonitor_rnx_native_props");
        }

        public static void nativePropsEnd(String projectId) {
            final TagLogger logger = getLogger(loggerMap, projectId);
            final TagLogger.TTag it = logger.end("appmonitor_rnx_native_props");
            addToGlobal(it, projectId);

        }

        public static void buildConfigStringStart(String projectId) {
            final TagLogger logger = getLogger(loggerMap, projectId);
            logger.begin("appmonitor_rnx_build_config_string");
        }

        public static void buildConfigStringEnd(String projectId) {
            final TagLogger logger = getLogger(loggerMap, projectId);
            final TagLogger.TTag it = logger.end("appmonitor_rnx_build_config_string");
            addToGlobal(it, projectId);

        }

        public static void registryBuildStart(String projectId) {
            QUtil.traceBegin("registry_build");
            final TagLogger logger = getLogger(loggerMap, projectId);
            logger.begin("appmonitor_rnx_registry_build");
        }

        public static void registryBuildEnd(String projectId) {
            final TagLogger logger = getLogger(loggerMap, projectId);
            final TagLogger.TTag it = logger.end("appmonitor_rnx_registry_build");
            addToGlobal(it, projectId);
            QUtil.traceEnd();
        }
    }

    /**
     * Measures from run-app start until the activity is entered, or until the splash is detached
     * when a splash is shown. Reports go under the "appmonitor_js_prepare" key.
     */
    public static class JS {

        public static final String IDX_TAG = "appmonitor_js_prepare";

        private static Map<String, TagLogger> loggerMap = new ConcurrentHashMap<>();
        /**
         * One value shared by all projects: the latest runAppBegin call sets the branch and the
         * warning key used by later reports.
         */
        private static boolean hasSplash = false;

        public static void runAppBegin(String projectId, boolean hasSplash) {
            QUtil.traceBegin("run_app");
            JS.hasSplash = hasSplash;
            final TagLogger logger = getLogger(loggerMap, projectId);
            logger.begin("appmonitor_run_app");
            // The warning key includes hasSplash, so runs with and without a splash keep separate
            // histories, for example "appmonitor_js_prepare__true__p".
            checkOrWarningBegin(strcat(IDX_TAG, "" + hasSplash), projectId, 2000);
            QUtil.traceEnd();
        }

        public static void rootViewAdded(String projectId) {
            final TagLogger logger = getLogger(loggerMap, projectId);
            final TagLogger.TTag it = logger.end("appmonitor_run_app");
            addToGlobal(it, projectId);
            QUtil.traceEnd();
        }

        public static void activityStart(String projectId) {
            final TagLogger logger = getLogger(loggerMap, projectId);
            logger.begin("appmonitor_react_activity");
            QUtil.traceEnd();
        }

        public static void activityEnter(final String projectId) {
            final TagLogger logger = getLogger(loggerMap, projectId);
            final TagLogger.TTag tag = logger.end("appmonitor_react_activity");
            addToGlobal(tag, projectId);

            // With a splash, the measurement is finished by splashDetached instead.
            if (!hasSplash) {
                HandlerProvider.getShadowHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Removing the logger means only the first report per project goes out. A
                        // later call finds null and returns.
                        TagLogger logger = loggerMap.remove(projectId);
                        if (null == logger) {
                            return;
                        }
                        // The logger's first tag is used as the start of the interval that ends at
                        // the activity tag.
                        TagLogger.TTag init = logger.tags.get(0);
                        TagLogger.TTag it = tag;
                        long bgTime = checkOrWarningEnd(strcat(IDX_TAG, "" + hasSplash), projectId);
                        if (bgTime == 0) {
                            // Reported under the plain IDX_TAG, with hasSplash as a dimension
                            // rather than part of the metric name.
                            WmonitorUtils.average(IDX_TAG, it.end - init.begin, put(put(new JSONObject(), "hasSplash", hasSplash), "projectId", projectId), getExtra());
                            log("WarningType", "normal", "ProjectId", projectId);
                        } else {
                            log("WarningType", "ignore_background_stat", "ProjectId", projectId, "ignoreValue", it.end - init.begin,
                                    "WarningKey", tag.tag, "bgTime", bgTime);
                        }
                    }
                });

            }


        }

        public static void splashAttached(String projectId) {
            QUtil.traceBegin("splash_attached");
            final TagLogger logger = getLogger(loggerMap, projectId);
            logger.begin("appmonitor_splash_attached");
            QUtil.traceEnd();
        }

        public static void splashDetached(final String projectId) {
            QUtil.traceBegin("splash_detached");
            final TagLogger logger = getLogger(loggerMap, projectId);
            final TagLogger.TTag tag = logger.end("appmonitor_splash_attached");
            addToGlobal(tag, projectId);
            HandlerProvider.getShadowHandler().post(new Runnable() {
                @Override
                public void run() {
                    TagLogger logger = loggerMap.remove(projectId);
                    // Same interval as activityEnter, but ending when the splash is removed.
                    TagLogger.TTag init = logger.tags.get(0);
                    TagLogger.TTag it = tag;
                    long bgTime = checkOrWarningEnd(strcat(IDX_TAG, "" + hasSplash), projectId);
                    if (bgTime == 0) {
                        WmonitorUtils.average(IDX_TAG, it.end - init.begin, put(put(new JSONObject(), "hasSplash", hasSplash), "projectId", projectId), getExtra());
                    } else {
                        log("WarningType", "ignore_background_stat", "ProjectId", projectId, "ignoreValue", it.end - init.begin,
                                "WarningKey", tag.tag, "bgTime", bgTime);
                    }

                    // Closes the cold-start total that App.begin placed in sGlobal.unmatchMap,
                    // starting at sInitBootTime. Its history is saved whenever no background time
                    // overlapped.
                    it = sGlobal.end(IDX_COLD_TOTAL);
                    bgTime = checkOrWarningEnd(it.tag, null, true);

                    if (bgTime == 0) {
                        WmonitorUtils.average(it.tag, it.end - it.begin, put(put(new JSONObject(), "hasSplash", hasSplash), "projectId", projectId), getExtra());
                        log("WarningType", "normal", "ProjectId", projectId);
                    } else {
                        log("WarningType", "ignore_background_stat", "ProjectId", projectId, "ignoreValue", it.end - it.begin,
                                "WarningKey", it.tag, "bgTime", bgTime);
                    }


                }
            });

            QUtil.traceEnd();
        }
    }

    /**
     * Times Application.onCreate and opens the cold-start total. Nested begin/end calls are
     * counted so only the outermost pair does work.
     */
    public static class App {

        private static final String IDX_TAG = "appmonitor_app_on_create";
        /**
         * Nesting depth. For begin, begin, end, end: the first begin runs (0 to 1), the second
         * returns (1 to 2), the first end returns (2 to 1), and the second end runs (1 to 0).
         */
        private static int flag = 0;

        public static void rnxbaseBegin() {
            begin();
        }

        public static void rnxbaseEnd(BaseApplication application) {
            end(application);
        }


        public static void begin() {
            if (flag++ != 0) {
                return;
            }
            QUtil.traceBegin("app_on_create");
            // The cold total starts at the boot timestamp, not at now(), so it also covers time
            // spent before onCreate.
            TagLogger.TTag coldTotal = new TagLogger.TTag(BaseApplication.sInitBootTime, IDX_COLD_TOTAL);
            sGlobal.unmatchMap.put(coldTotal.tag, coldTotal);
            TagLogger.TTag it = sGlobal.begin(IDX_TAG);
            // The persisted grads and level are loaded before the two watchdogs below are armed,
            // so those watchdogs use the last configuration received.
            sWarnningGrads = transGrads(sp.getString(KEY_GRADS, DEFAULT_GRADS));
            sWarningLevel = sp.getInt(KEY_WARNING_LEVEL, sWarningLevel);
            // Default baselines are 20000 ms for the full cold start and 3000 ms for onCreate.
            checkOrWarningBegin(coldTotal.tag, null, 20000);
            checkOrWarningBegin(it.tag, null, 3000);
        }

        public static void end(final BaseApplication application) {
            if (--flag != 0) {
                return;
            }
            final TagLogger.TTag it = sGlobal.end(IDX_TAG);


            long bgTime = checkOrWarningEnd(it.tag, null);

            if (bgTime == 0) {
                WmonitorUtils.average(it.tag, it.end - it.begin, null, getExtra());
            } else {
                log("WarningType", "ignore_background_stat", "ignoreValue", it.end - it.begin,
                        "WarningKey", it.tag, "bgTime", bgTime);
            }

            // Config changes update the in-memory thresholds right away and persist them, so
            // App.begin reads them on the next launch.
            ConfigCenter.getInstance().registConfigChangeListener(new ConfigCenter.ConfigChangeListener() {
                @Override
                public void onConfigChange() {
                    String grads = ConfigCenter.getInstance().getStringConfig(KEY_GRADS, DEFAULT_GRADS);
                    sWarningLevel = ConfigCenter.getInstance().getIntConfig(KEY_WARNING_LEVEL, sWarningLevel);
                    sWarnningGrads = transGrads(grads);
                    sp.edit().putString(KEY_GRADS, grads).apply();
                    sp.edit().putInt(KEY_WARNING_LEVEL, sWarningLevel).apply();
                }
            });

            // Startup annotation timings are read off the main path, on the shadow handler.
            HandlerProvider.getShadowHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        long[][] times = application.getOnApplicationCreateAnnotationTimes();
                        String[] names = application.getOnApplicationCreateAnnotationNames();
                        // Missing arrays or mismatched lengths skip the whole import, so no name
                        // is paired with the wrong timing.
                        if (times == null || names == null || times.length != names.length) {
                            Log.i(TAG, "NO ");
                            return;
                        }
                        for (int i = 0; i < names.length; i++) {
                            String name = names[i];
                            // Each entry becomes a tag spanning times[i][0] to times[i][1]. Name
                            // "Init" gives "appmonitor_app_c___Init" because strcat inserts "__".
                            TagLogger.TTag ot = new TagLogger.TTag(times[i][0], strcat("appmonitor_app_c_", name));
                            ot.end = times[i][1];
                            sGlobal.tags.add(ot);
                        }
                    } catch (Exception e) {
                        Log.i(TAG, ErrorStackUtil.getCrashStack(e));
                    }
                }
            });

            QUtil.traceEnd();
        }

    }


}
