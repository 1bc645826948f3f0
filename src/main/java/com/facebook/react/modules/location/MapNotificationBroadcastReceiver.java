/*
 * Broadcast receiver that, on the action "action." followed by the app's package name, brings this
 * app's tasks to the front. Below API 23 it scans the running tasks and moves forward each one
 * whose base activity's short string contains the package name and "/". From 23 on it goes through
 * this app's own tasks and moves forward each one that has at least one activity.
 */
package com.facebook.react.modules.location;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.evsafen.sdk.uelogutil.ULStringUtils;

import java.util.List;

/**
 * 收到广播时，如果App在后台，将App拉到前台
 */
public class MapNotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // nullToEmpty makes an intent without an action fail the comparison instead of throwing.
        String action = ULStringUtils.nullToEmpty(intent.getAction());
        if (action.equals("action." + context.getPackageName())) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            if (Build.VERSION.SDK_INT < 23) {
                List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(Integer.MAX_VALUE);
                if (tasks != null) {
                    for (ActivityManager.RunningTaskInfo appTask : tasks) {
                        if (appTask.numActivities > 0 && appTask.baseActivity.toShortString().contains(context.getPackageName() + "/")) {
                            manager.moveTaskToFront(appTask.id, ActivityManager.MOVE_TASK_WITH_HOME);
                        }
                    }
                }
            } else {
                List<ActivityManager.AppTask> tasks = manager.getAppTasks();
                if (tasks != null) {
                    for (ActivityManager.AppTask appTask : tasks) {
                        ActivityManager.RecentTaskInfo taskInfo = appTask.getTaskInfo();
                        if (taskInfo != null && taskInfo.numActivities > 0) {
                            try {
                                // Each move is wrapped in its own try block, so a failure on one
                                // task does not stop the others.
                                appTask.moveToFront();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }
    }
}
