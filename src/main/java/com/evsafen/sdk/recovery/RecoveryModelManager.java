/*
 * Tracks repeated foreground starts and crashes of the main process in a small persisted file and
 * escalates recovery when they pile up. initAndHandleRecoveryModel hooks the crash callback, loads
 * the counters and bumps the stored death count for a foreground start. At exactly three counts it
 * clears local data, and above three it opens RecoveryActivity. onCrash raises the crash count,
 * and registerCrashTimeCleaner resets counts after twenty seconds or on going to the background.
 * Both of them write through the file map created in initAndHandleRecoveryModel, so that method
 * must run first.
 */
package com.evsafen.sdk.recovery;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.tencent.bugly.crashreport.CrashReport;
import com.evsafen.GlobalEnv;
import com.evsafen.GlobalEnvInitHelper;
import com.evsafen.sdk.SdkInitHelper;
import com.evsafen.sdk.activity.RecoveryActivity;
import com.evsafen.sdk.errors.UncaughtExceptionHandlerInitHelper;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.ClearApplicatonDataUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.ProcessUtils;
import com.evsafen.standardwormpex.annotation.AcceptPropHelper;
import com.evsafen.standardwormpex.toast.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class RecoveryModelManager {

    public static final String VERSION = "V2";

    public static final String TAG = "RecoveryModelManager";

    private static final RecoveryModelManager INSTANCE = new RecoveryModelManager();
    public static final String KEY_NON_STOP_CRASH_TIME = "non_stop_crash_times";
    public static final String KEY_NON_BG_DEATH_TIMES = "non_bg_death_times";
    public static final String KEY_LAST_VID = "last_vid";
    public static final String KEY_RECOVERY_CODE = "recovery_code";
    public static final String KEY_RECOVERY_VERSION = "recovery_version";
    public static final String RECOVERY_FILE_NAME = "recovery_marker";
    public static final int SECOND_TIMES = 3;
    /**
     * A six-digit code stored in the file and reused across launches; it is attached to every log
     * and debug line.
     */
    private String mRecoveryCode;
    /**
     * Holds the value loaded at start, before this launch's increment. It is cleared after twenty
     * seconds of uptime or on a move to the background.
     */
    private volatile int mNonBgDeathTimes = 0;
    /**
     * Cleared by the twenty-second timer only if this launch has not crashed, so crashes in quick
     * succession accumulate.
     */
    private volatile int mNonStopCrashTimes = 0;
    private volatile boolean crashed = false;

    private FileMap mMapFile;

    private RecoveryModelManager() {
    }

    public static RecoveryModelManager getInstance() {
        return INSTANCE;
    }

    /**
     * True one step below the data-clearing threshold of SECOND_TIMES, that is, when either
     * counter is exactly 2.
     */
    public boolean isInFirstRecoveryModel() {
        return (mNonBgDeathTimes == 2) || (mNonStopCrashTimes == 2);
    }

    public void initAndHandleRecoveryModel(Context ctx) {
        if (!ProcessUtils.isInMainProcess(ctx)) {
            return;
        }

        AcceptPropHelper.assign();

        if (!SdkInitHelper.sEnableRecoveryModel) {
            return;
        }
        GlobalEnvInitHelper.init((Application) ctx);
        URLCLog.init(ctx, GlobalEnv.isProduct());

        UncaughtExceptionHandlerInitHelper.addCrashHandleCallback(new CrashReport.CrashHandleCallback() {

            @Override
            public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
                RecoveryModelManager.this.onCrash(errorStack);
                return super.onCrashHandleStart(crashType, errorType, errorMessage, errorStack);
            }

        });


        // 判断当前进程是否在前台
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = manager.getRunningAppProcesses();
        boolean visible = false;
        // Only this process's entry is checked. When the system returns no process list, the start
        // is treated as foreground, so it still counts.
        if (processInfos != null) {
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                if (info.pid != android.os.Process.myPid()) {
                    continue;
                }

                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    visible = true;
                }
            }
        } else {
            visible = true;
        }

        mMapFile = new FileMap(new File(ctx.getFilesDir(), RECOVERY_FILE_NAME));
        Map<String, String> map = mMapFile.getAll();
        mNonBgDeathTimes = FileMap.getInt(map, KEY_NON_BG_DEATH_TIMES, 0);
        mNonStopCrashTimes = FileMap.getInt(map, KEY_NON_STOP_CRASH_TIME, 0);

        String vid = GlobalEnv.getVid();
        // lastVid defaults to the current vid, so a launch with no stored value keeps the loaded
        // counters instead of resetting them.
        String lastVid = FileMap.getString(map, KEY_LAST_VID, vid);
        // generateCode runs even when a code is stored, but its result is then discarded.
        mRecoveryCode = FileMap.getString(map, KEY_RECOVERY_CODE, generateCode());
        map.put(KEY_RECOVERY_CODE, mRecoveryCode);
        map.put(KEY_LAST_VID, vid);

        // Only the map gets the incremented death count; the field keeps the loaded value, so the
        // checks below act on counts from earlier launches. For example, a stored 2 with a
        // foreground start writes 3 but checks 2; the next foreground start loads 3 and clears
        // data.
        if (vid.equals(lastVid)) {
            int tempDeathTimes = mNonBgDeathTimes;
            if (visible) {
                tempDeathTimes++;
            }
            map.put(KEY_NON_BG_DEATH_TIMES, Integer.toString(tempDeathTimes));
            map.put(KEY_NON_STOP_CRASH_TIME, Integer.toString(mNonStopCrashTimes));
        } else {
            map.put(KEY_NON_BG_DEATH_TIMES, "0");
            map.put(KEY_NON_STOP_CRASH_TIME, "0");
            mNonBgDeathTimes = 0;
            mNonStopCrashTimes = 0;
        }

        log("log_times");

        // Either counter at exactly three shows a toast and clears external and internal app data.
        if ((mNonBgDeathTimes == SECOND_TIMES) || (mNonStopCrashTimes == SECOND_TIMES)) {
            log("second model");
            wmonitor("second_recovery");
            ShadowToast.show(Toast.makeText(ctx, "检测到App连续崩溃，App将重置！", Toast.LENGTH_LONG));
            cleanLocalData(ctx);

        }

        // Either counter above three starts RecoveryActivity; a non-activity context needs
        // FLAG_ACTIVITY_NEW_TASK for this. Both branches run when one counter is three and the
        // other is higher.
        if ((mNonBgDeathTimes > SECOND_TIMES) || (mNonStopCrashTimes > SECOND_TIMES)) {
            log("third model");
            wmonitor("third_recovery");
            Intent intent = new Intent(ctx, RecoveryActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            ctx.startActivity(intent);
        }

        // Written after both checks, so the next launch sees this launch's code, vid and counts.
        mMapFile.wite(map);
    }

    /**
     * Stores the new crash count at once through put, so it survives the process dying; the stack
     * is sent after 500 ms.
     */
    public void onCrash(String stack) {

        if (!SdkInitHelper.sEnableRecoveryModel) {
            return;
        }

        crashed = true;
        mNonStopCrashTimes++;
        mMapFile.put(KEY_NON_STOP_CRASH_TIME, Integer.toString(mNonStopCrashTimes));
        logu(stack, 500); // 延时 500ms 发送
    }

    private String generateCode() {
        while (true) {
            // The product stays within 0 to 999999, and values below 100000 are redrawn. For
            // example, 0.0421 gives 42100 and loops again, so the result is always six digits.
            int result = (int) (Math.random() * 1000000);
            if (result >= 100000) {
                return Integer.toString(result);
            }
        }
    }

    public String getRecoveryCode() {
        return mRecoveryCode;
    }

    private void cleanLocalData(Context ctx) {
        ClearApplicatonDataUtil.cleanExternalData(ctx, null);
        ClearApplicatonDataUtil.cleanInternalData(ctx);
    }

    public void registerCrashTimeCleaner() {
        // After twenty seconds of running the death counter is cleared. The crash counter is
        // cleared too only if this launch has not crashed; otherwise put rewrites just the death
        // key and keeps the crash count that onCrash stored.
        HandlerProvider.getShadowHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mNonBgDeathTimes = 0;
                if (crashed) {
                    mMapFile.put(KEY_NON_BG_DEATH_TIMES, "0");
                    logu("crash_but_no_die");
                } else {
                    Map<String, String> map = mMapFile.getAll();
                    map.put(KEY_NON_BG_DEATH_TIMES, "0");
                    map.put(KEY_NON_STOP_CRASH_TIME, "0");
                    mMapFile.wite(map);
                    mNonStopCrashTimes = 0;
                }
                log("timeout_reset");
            }
        }, 20 * 1000);


        // Going to the background clears the death counter unless a process named after the
        // package plus ":recovery" is running.
        AppStateUtil.addAppStateListener(new AppStateUtil.AppState() {
            @Override
            public boolean onBackground() {

                if (hasRecoveryProcess()) {
                    log("background, no reset in third recovery");
                    return false;
                }

                log("background_reset");
                mMapFile.put(KEY_NON_BG_DEATH_TIMES, "0");
                mNonBgDeathTimes = 0;
                return true;
            }

            @Override
            public boolean onForeground() {
                return false;
            }
        }, false);
    }

    private void logu(String name) {
        logu(name, 0);
    }

    /**
     * Tags the log with the code, VERSION and both counters, writes a debug line, and sends the
     * log after delay milliseconds.
     */
    private void logu(String name, long delay) {
        JSONObject log = URLCLog.getWrappedLog();

        URLCLog.put(log, RecoveryModelManager.KEY_RECOVERY_CODE, getRecoveryCode());
        URLCLog.put(log, KEY_RECOVERY_VERSION, RecoveryModelManager.VERSION);
        URLCLog.put(log, KEY_NON_BG_DEATH_TIMES, mNonBgDeathTimes);
        URLCLog.put(log, KEY_NON_STOP_CRASH_TIME, mNonStopCrashTimes);

        URLCLog.putLogKV(log, TAG, name);

        log(name);

        URLCLog.sendLog(new JSONObject[]{log}, delay);
    }

    /**
     * Sends a recovery_model counter event after 500 ms, with the same fields serialized as a JSON
     * string.
     */
    private void wmonitor(String name) {
        JSONObject log = URLCLog.getWrappedLog();

        JSONObject counter = new JSONObject();
        URLCLog.put(counter, KEY_RECOVERY_CODE, getRecoveryCode());
        URLCLog.put(counter, KEY_RECOVERY_VERSION, RecoveryModelManager.VERSION);
        URLCLog.put(counter, KEY_NON_BG_DEATH_TIMES, mNonBgDeathTimes);
        URLCLog.put(counter, KEY_NON_STOP_CRASH_TIME, mNonStopCrashTimes);

        URLCLog.wrapCounter(log, "recovery_model", name, counter.toString());
        URLCLog.sendLog(new JSONObject[]{log}, 500);
    }

    /**
     * Prints the code, then both counters left-aligned in four-character fields, then the event
     * name.
     */
    private void log(String name) {
        Log.d(TAG, String.format(Locale.CHINA, RecoveryModelManager.KEY_RECOVERY_CODE +
                ": %s %s: %-4d %s: %-4d %s", getRecoveryCode(), KEY_NON_BG_DEATH_TIMES, mNonBgDeathTimes,
                KEY_NON_STOP_CRASH_TIME, mNonStopCrashTimes, name));
    }

    /**
     * Returns false when the process list or package name is unavailable; otherwise it matches
     * process names exactly against the package name with ":recovery" appended.
     */
    private boolean hasRecoveryProcess() {
        ActivityManager manager = (ActivityManager) ApplicationUtil.getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = manager.getRunningAppProcesses();
        if (processInfos == null) {
            return false;
        }
        String packageName = ApplicationUtil.getContext().getPackageName();
        if (packageName == null) {
            return false;
        }
        packageName += ":recovery";
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if ((info.processName != null) && info.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
