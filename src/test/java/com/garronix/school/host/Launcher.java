package com.garronix.school.host;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the system's task management: an activity the app starts runs in the app's
 * own task, whose root is the launcher activity (as the launcher starts it on a device). Frames come
 * with time, as a display's vsync does, so views that draw every frame (React Native's UI queue) don't
 * hold the main looper.
 */
public class Launcher {

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // Paused before the activity is built, so its views' frame callbacks run only as the clock
        // advances. Otherwise they would run at once, and React Native's per-frame work would keep
        // the main looper busy.
        ShadowChoreographer.setPaused(true);
        // The intent must name an explicit component; its class is loaded by that name.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.id = controller.get().getTaskId();
        // The app must declare a launcher activity; otherwise the launch intent is null and this
        // throws.
        task.baseActivity = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent();
        task.topActivity = intent.getComponent();
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setTasks(Collections.singletonList(task));
        // The task list is set before setup runs the activity's lifecycle, so it is already in
        // place when the activity is created.
        return controller.setup().get();
    }
}
