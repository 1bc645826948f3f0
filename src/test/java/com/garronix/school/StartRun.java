/*
 * Each round of the outer loop starts one intent, then runs the main looper until the app starts
 * another activity or the single deadline passes. The screenshot is taken after that wait, so it
 * shows the screen as it stood when the next activity started or time ran out. Once the deadline
 * passes the wait loop is skipped, intent stays null, and the run ends after one last screenshot.
 */
package com.garronix.school;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.garronix.school.host.Launcher;

import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app under Robolectric from its manifest. The launcher
 * intent starts the first activity; every activity the app then starts is started in turn. Each
 * is printed, and a PNG of each screen is saved under target/start/.
 * Run: mvn -q test -Dtest=StartRun [-Dstart.seconds=30] [-Dstart.log=true (the app's log)]
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    @BeforeClass
    public static void backend() throws Exception {
        StandInServer.start();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean reads the system property; with ShadowLog.stream set, the app's Log
        // calls print to standard output.
        if (Boolean.getBoolean("start.log")) {
            ShadowLog.stream = System.out;
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // One deadline for the whole run, not per activity: with the default of 30 the run stops
        // after 30000 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 30);
        int n = 0;
        while (intent != null) {
            Activity activity = Launcher.start(intent);
            System.out.println("started " + activity.getClass().getName());
            // Clearing the intent makes the wait loop look for a new one; a leftover value would
            // restart the same activity.
            intent = null;
            while (intent == null && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
                intent = shadowOf(app).getNextStartedActivity();
                if (intent == null) {
                    Thread.sleep(50);
                }
            }
            // n numbers the files in start order, for example 1-SplashActivity.png, then
            // 2-RNXActivity1.png.
            screenshot(activity, new File("target/start/" + (++n) + "-" + activity.getClass().getSimpleName() + ".png"));
        }
    }

    static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A decor view that was never laid out has width 0, so the bitmap falls back to 360 by
        // 640.
        int width = root.getWidth() > 0 ? root.getWidth() : 360;
        int height = root.getHeight() > 0 ? root.getHeight() : 640;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs creates target/start on first use; the parent is never null because each path
        // passed in names a directory.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + png);
    }
}
