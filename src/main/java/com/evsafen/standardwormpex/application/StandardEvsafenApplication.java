/*
 * Application subclass that runs setup only in the main process. It first assigns the generated
 * properties, then runs every method registered under OnNonMainThread and OnApplicationCreate,
 * recording each call's name and start and end times. The OnNonMainThread methods are chained:
 * each one is passed to QUtil.shadowRun and, once it returns, schedules the next, so they run one
 * at a time in list order. The OnApplicationCreate methods run in a loop on onCreate's thread.
 * Both groups share one AtomicInteger index into arrays sized to their combined count, which two
 * getters expose.
 */
package com.evsafen.standardwormpex.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import com.evsafen.standardwormpex.annotation.AcceptPropHelper;
import com.evsafen.standardwormpex.annotation.ProvideHelper;
import com.evsafen.standardwormpex.annotation.ProvideMethodWrapper;
import com.evsafen.standardwormpex.initutils.QUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class StandardEvsafenApplication extends Application {
    /**
     * This is the next free slot in names and times. It is atomic because invoke is called from
     * the shadowRun runnable as well as from onCreate.
     */
    private AtomicInteger idx;
    /**
     * Holds one row per invoked method: [0] is the start time and [1] the end time, both from
     * SystemClock.elapsedRealtime.
     */
    private long[][] times;
    private String[] names;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, which comes before onCreate, so tracing is set up before the
        // traceBegin and traceEnd calls there.
        QUtil.traceInit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Other processes of the app skip all registered methods; a null process name also counts
        // as not the main process.
        if (!isMainProcess(this)) {
            return;
        }

        // Runs before any registered method, so those methods already see the assigned static
        // values.
        AcceptPropHelper.assign();

        final List<ProvideMethodWrapper<Object>> onNonMain = ProvideHelper.getProvideMethod(OnNonMainThread.class);
        final List<ProvideMethodWrapper<Object>> applicationCreateMethods =
                ProvideHelper.getProvideMethod(OnApplicationCreate.class);
        int Count = 0;

        if (onNonMain != null) {
            Count += onNonMain.size();
        }
        if (applicationCreateMethods != null) {
            Count += applicationCreateMethods.size();
        }
        // The arrays are sized to both lists together: for example, 3 background plus 5 main
        // methods gives 8 rows, and each invoke claims exactly one row.
        times = new long[Count][2];
        names = new String[Count];
        idx = new AtomicInteger(0);

        // The size check is needed because get(0) supplies the first shadowRun name.
        if (onNonMain != null && onNonMain.size() > 0) {
            // runs the non-main-thread methods one after another, each on its own shadowRun
            QUtil.shadowRun(
                    new Runnable() {
                        int curIdx = 0;

                        @Override
                        public void run() {
                            // curIdx lives in this one Runnable instance, which is resubmitted for
                            // each following method.
                            ProvideMethodWrapper wrapper = onNonMain.get(curIdx++);
                            invoke(wrapper);
                            if (curIdx < onNonMain.size()) {
                                ProvideMethodWrapper temp = onNonMain.get(curIdx);
                                // The next method is scheduled only after the current one returns,
                                // so these methods never overlap; the name passed belongs to the
                                // method about to run.
                                QUtil.shadowRun(this, getName(temp));
                            }
                        }
                    }, getName(onNonMain.get(0))
            );
        }
        // Each method here completes before the next starts, and traceBegin gets the shortened
        // name from getName.
        if (applicationCreateMethods != null) {
            for (int i = 0; i < applicationCreateMethods.size(); i++) {
                ProvideMethodWrapper provideMethodWrapper = applicationCreateMethods.get(i);
                QUtil.traceBegin(getName(provideMethodWrapper));
                invoke(provideMethodWrapper);
                QUtil.traceEnd();
            }
        }
    }

    /**
     * Returns the text between the last two dots that come before the first '('. For
     * "a.b.Foo.bar(x)" the dots are at 1, 3 and 7, so lastDot is 3, firstBracket is 7, and the
     * result is "Foo". With fewer than two such dots, the whole toString is returned.
     */
    private String getName(ProvideMethodWrapper m) {
        String temp = m.toString();
        int lastDot = -1;
        int firstBracket = -1;
        for (int i = 0; i < temp.length(); i++) {
            char c = temp.charAt(i);
            if (c == '.') {
                lastDot = firstBracket;
                firstBracket = i;
            }
            if (c == '(') {
                break;
            }
        }
        if (lastDot >= 0 && firstBracket >= 0) {
            temp = temp.substring(lastDot + 1, firstBracket);
        }
        return temp;
    }

    /**
     * Passes this Application as the only argument and stores the full toString, not the getName
     * form. If the method throws, the end time stays 0 and the exception propagates.
     */
    private void invoke(ProvideMethodWrapper<Object> wrapper) {
        int index = idx.getAndIncrement();
        this.names[index] = wrapper.toString();
        this.times[index][0] = SystemClock.elapsedRealtime();
        wrapper.invoke(this);
        this.times[index][1] = SystemClock.elapsedRealtime();
    }

    /**
     * Returns the live arrays rather than copies; rows for chained methods that have not run yet
     * still read 0.
     */
    public long[][] getOnApplicationCreateAnnotationTimes() {
        return this.times;
    }

    public String[] getOnApplicationCreateAnnotationNames() {
        return this.names;
    }

    /**
     * The main process is the one whose name equals the package name.
     */
    private static boolean isMainProcess(Context context) {
        String packName = context.getPackageName();
        String processName = getProcessName(context);
        return packName.equals(processName);
    }

    /**
     * Looks for the current pid among the running processes; returns null if the list is null or
     * no matching entry has a non-null name.
     */
    private static String getProcessName(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        if (processInfos == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.pid == android.os.Process.myPid()) {
                if (processInfo.processName != null) {
                    return processInfo.processName;
                }
            }
        }
        return null;
    }
}
