/*
 * Runs the app's whole start under Robolectric, from the launcher intent to a rendered React
 * screen, in one test. The splash activity must show its launch image, then start an RNXActivity1,
 * whose decor view must hold a ReactRootView with children. The checks then compare the app's
 * state with the server's config_center.json and the React host's packages and engine. runUntil
 * and find are static helpers, and SchemeActivityTest reuses runUntil.
 */
package com.garronix.school;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.evsafen.sdk.config.ConfigCenterProvider;
import com.facebook.react.ReactRootView;
import com.garronix.school.host.Launcher;
import com.obdetro.react.RNXReactPackage;
import com.obdetro.react.activityfork.RNXActivity1;
import com.obdetro.react.init.ReactHostManager;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The whole start, as the launcher starts the app. (An app starts once per process: one test a class.) */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class AppStartTest {
    private static File sServer;

    @BeforeClass
    public static void backend() throws Exception {
        sServer = StandInServer.start();
    }

    @Test
    public void launcherToReactActivityShowingTheRootView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        // The intent comes from the manifest's launcher entry; the cast below throws
        // ClassCastException if that activity is not SplashActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = (SplashActivity) Launcher.start(launch);
        ImageView image = splash.findViewById(com.facebook.rn30.react.R.id.splash_image);
        // getCreatedFromResId gives the resource id the drawable was loaded from.
        assertEquals(R.drawable.launchimage, shadowOf(image.getDrawable()).getCreatedFromResId());

        // A one-element array lets the lambda store the intent, because captured locals must be
        // effectively final.
        Intent[] next = new Intent[1];
        // getNextStartedActivity stays null until the splash starts the next activity, so each
        // poll also runs the main looper.
        runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(RNXActivity1.class.getName(), next[0].getComponent().getClassName());
        Activity react = Launcher.start(next[0]);
        ReactRootView root = find(react.getWindow().getDecorView(), ReactRootView.class);
        assertNotNull(root);
        // A child under the root view means React rendered something into it.
        assertTrue(root.getChildCount() > 0);

        // The helpers' effects: config from the stand-in server, packages, the engine.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(
                new File(sServer, "config_center.json").toPath()), StandardCharsets.UTF_8));
        // The first pinned hash in the server config must match the first entry of the trust array
        // the app holds.
        assertEquals(config.getJSONArray("certificateSHA256").getString(0), ConfigCenterProvider.getSSLSHA256Trust()[0]);
        assertTrue(Arrays.stream(ReactHostManager.getInstance().getCustomReactPackages()).anyMatch(p -> p instanceof RNXReactPackage));
        // A non-null current context means the engine registered as "garronix-school" finished
        // creating its context.
        assertNotNull(ReactHostManager.getInstance().getReactInstanceManager("garronix-school").getCurrentReactContext());
    }

    /**
     * Polls for at most 60 s. Each round runs 50 ms of main-looper time and sleeps 20 ms of real
     * time so background threads can progress. The condition is checked before the deadline, so it
     * may still pass on the last round.
     */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /**
     * Depth-first, pre-order search that includes the view itself; returns the first match, or
     * null if none matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
