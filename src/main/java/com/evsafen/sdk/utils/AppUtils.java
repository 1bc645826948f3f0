/*
 * Process-level helpers: restarting or quitting the app, clearing tasks and relaunching, bringing
 * the app's tasks to the front, reading memory figures, checking for su, finding the launcher
 * activity and reading the APK's modification time. Restart and quit first write the calling
 * thread's stack to the log through logStack, then launch intents or kill the process. Most task
 * and memory work goes through ActivityManager from the given context, while several helpers take
 * the application from ApplicationUtil instead.
 */
package com.evsafen.sdk.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.evsafen.sdk.activity.ClearAllActivity;
import com.evsafen.sdk.errors.ErrorStackUtil;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class AppUtils {
    /**
     * Posts to the main handler so the relaunch waits delayMs. The application package's launch
     * intent, resolved through the given context, is started first, and then System.exit ends this
     * process.
     */
    public static void restartApp(final Context context, long delayMs) {
        logStack("restartApp");

        final Handler handler = HandlerProvider.getMainHandler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent mStartActivity = context.getPackageManager()
                        .getLaunchIntentForPackage(ApplicationUtil.getApplication().getPackageName());
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(mStartActivity);
                System.exit(0);
            }
        }, delayMs);
    }

    public static void restartApp(final Context context) {
        // Default delay of 500 ms.
        restartApp(context, 500);
    }

    public static void quitApp(final Context context) {

        logStack("quitApp");

        // Picks a shutdown path by API level. From 21, every app task is finished and removed
        // before the process is killed. From 11, a launch intent with CLEAR_TASK and NEW_TASK
        // empties the task and the process is killed 300 ms later. Below that, the process is
        // killed at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Anonymous object so the API 21 calls sit behind @TargetApi inside the version check.
            new Object() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void quit() {
                    final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    final List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
                    for (ActivityManager.AppTask task : tasks) {
                        task.finishAndRemoveTask();
                    }
                    android.os.Process.killProcess(android.os.Process.myPid());
                    activityManager.killBackgroundProcesses(context.getPackageName());
                    System.exit(0);
                }
            }.quit();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            // CLEAR_TASK only takes effect together with NEW_TASK, which is added next.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            }, 300);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.killBackgroundProcesses(context.getPackageName());
            System.exit(0);
        }

    }

    /**
     * Builds a thread header followed by one frame per line, in the form "
     * a.b.C.run(C.java:42)", and sends it to both Log.e and Log.u. Any failure while building is
     * logged instead of thrown.
     */
    private static void logStack(String logTag) {
        try {
            StringBuilder eMsgBuilder = new StringBuilder();
            Thread t = Thread.currentThread();
            eMsgBuilder.append("[Thread: ").append(t.getName()).append(" State:").append(t.getState())
                    .append(" Priority:").append(t.getPriority()).append("]");
            for (StackTraceElement ste : t.getStackTrace()) {
                eMsgBuilder.append("\n    ").append(ste.getClassName()).
                        append(".").append(ste.getMethodName()).
                        append("(").append(ste.getFileName()).append(":").
                        append(ste.getLineNumber()).append(")");
            }
            eMsgBuilder.append("\n");
            Log.e(logTag, eMsgBuilder.toString());
            Log.u(logTag, eMsgBuilder.toString());
        } catch (Throwable th) {
            Log.e("ContentValues", ErrorStackUtil.getCrashStack(th));


        }
    }

    public static void clearTaskAndStartSplashActivity(Context context) {
        // setFlags replaces every flag the launch intent carried, leaving NEW_TASK with CLEAR_TASK
        // so the existing task is emptied before the launch activity starts. Clearing the package
        // drops only the package restriction; the component stays.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.setPackage(null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_CLEAR_TASK
        );
        context.startActivity(intent);
    }

    /**
     * 把app切换到前台
     */
    public static boolean moveToFront(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean moveSuccess = false;
        // Below API 23, tasks come from getRunningTasks, matched when the base activity's short
        // string, such as "{com.example.app/com.example.app.Main}", contains "com.example.app/".
        // From 23, getAppTasks lists only this app's tasks. Every non-empty matching task is moved
        // to the front, and true means at least one was.
        if(Build.VERSION.SDK_INT < 23) {
            List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
            if(runningTasks != null) {
                for (ActivityManager.RunningTaskInfo info : runningTasks) {
                    if(info.numActivities > 0 && info.baseActivity.toShortString().contains(context.getPackageName() + "/")) {
                        moveSuccess = true;
                        // API 11
                        activityManager.moveTaskToFront(info.id, ActivityManager.MOVE_TASK_WITH_HOME);
                    }
                }
            }
        } else {
            List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
            if(tasks != null) {
                for(ActivityManager.AppTask task : tasks) {
                    // API 21
                    ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                    if(info != null && info.numActivities > 0) {
                        moveSuccess = true;
                        task.moveToFront();
                    }
                }
            }
        }

        return moveSuccess;
    }

    /**
     * Returns the Dalvik private dirty memory of this process, in kilobytes per Debug.MemoryInfo.
     * It returns -1 when the process is not listed or a RuntimeException occurs.
     */
    public static int getAppRamUsage(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            if(processes != null) {
                for (ActivityManager.RunningAppProcessInfo ps : processes) {
                    if (ps.pid == android.os.Process.myPid()) {
                        Debug.MemoryInfo[] mis = activityManager.getProcessMemoryInfo(new int[]{ps.pid});
                        return mis[0].dalvikPrivateDirty;
                    }
                }
            }
        } catch (RuntimeException e) {

        }

        return -1;
    }

    public static Pair<Double, Double> getDeviceRamUsage(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);
            // Division happens in long arithmetic before widening, so values are whole mebibytes:
            // availMem of 3,221,225,472 bytes gives 3072.0. The pair is (available, total), and
            // the result is null on RuntimeException.
            final double remain = mi.availMem / (1024 * 1024L);
            final double total = mi.totalMem / (1024 * 1024L);
            return new Pair<>(remain, total);
        } catch (RuntimeException e) {

        }

        return null;
    }

    public static boolean isRoot() {
        // True when the shell command "type su" exits with 0, which type does when it finds su on
        // the path.
        ShellUtils.CommandResult info = ShellUtils.execCommand("type su", false);
        if (info.result == 0) {
            return true;
        }
        return false;
    }

    /**
     * Lists every launcher activity on the device, sorted by display name, and returns the first
     * one in this app's package. If none matches, it falls back to the package name plus
     * ".SplashActivity".
     */
    public static String getLauncherActivityName() {
        final PackageManager pm = ApplicationUtil.getApplication().getPackageManager();
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        final List apps = pm.queryIntentActivities(mainIntent, 0);
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));

        for (int i = 0; i < apps.size(); i++) {
            final ResolveInfo ri = (ResolveInfo) apps.get(i);
            if (ri.activityInfo.packageName.equals(ApplicationUtil.getApplication().getPackageName())) {
                Log.v("my logs", "package and activity name = "
                        + ri.activityInfo.packageName + "    "
                        + ri.activityInfo.name);
                return ri.activityInfo.name;
            }
        }
        Log.i("ContentValues", "error to find launch activity");
        return ApplicationUtil.getApplication().getPackageName() + ".SplashActivity";
    }


    public static void finishAllActivity() {
        // Starts ClearAllActivity from the application context; CLEAR_TOP finishes the activities
        // above an existing ClearAllActivity instance.
        Intent intent = new Intent(ApplicationUtil.getApplication(), ClearAllActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//要在有的task新开一个task，肯定要加上FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ApplicationUtil.getApplication().startActivity(intent);
    }

    /**
     * Modification time of the installed APK in milliseconds since the epoch; File.lastModified
     * gives 0 if the file cannot be read.
     */
    public static long getAppInstallTime(){
        ApplicationInfo appInfo = ApplicationUtil.getContext().getApplicationInfo();
        String appFile = appInfo.sourceDir;
        File file = new File(appFile);
        return file.lastModified();
    }
}
