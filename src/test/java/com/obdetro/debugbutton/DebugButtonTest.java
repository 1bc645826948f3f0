package com.obdetro.debugbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evsafen.GlobalEnvInitHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.obdetro.react.init.RnxInitHelper;
import com.obdetro.debugbutton.config.ConfigLoadingListener;
import com.obdetro.debugbutton.config.ConfigManager;
import com.obdetro.debugbutton.surface.FloatView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

/** The floating debug button and the online debug config it loads, in a debug build. */
@RunWith(RobolectricTestRunner.class)
public class DebugButtonTest {
    /**
     * Two build types with string values, plus an extra apiHost choice; with no type chosen, reads
     * give the release values, such as timeout 30.
     */
    public static final String CONFIG = "{\"buildTypes\":{"
            + "\"dev\":{\"apiHost\":\"https://api.test.example\",\"timeout\":\"5\"},"
            + "\"release\":{\"apiHost\":\"https://api.prod.example\",\"timeout\":\"30\"}},"
            + "\"extraValues\":{\"apiHost\":[\"https://api.mock.example\"]}}";

    /** The app's start in a build of the given variant (values the build gives AssignAcceptProp), as far as the debug button goes. */
    public static Application start(String variant) {
        Application app = RuntimeEnvironment.getApplication();
        GlobalEnvInitHelper.sPid = "80082";
        GlobalEnvInitHelper.sVid = "8010025";
        GlobalEnvInitHelper.variantName = variant;
        RnxInitHelper.mainProjectId = "garronix-school";
        ApplicationUtil.init(app);
        GlobalEnvInitHelper.init(app);
        DebugButtonInitHelper.init(app);
        return app;
    }

    public static File serverFile(String projectID) throws Exception {
        File file = new File(StandInServer.start(), "files/debugbutton/" + projectID + ".json");
        file.getParentFile().mkdirs();
        return file;
    }

    /** Registers the project's online config as DebugButtonManager does; the load's outcome. */
    public static String register(String projectID, int mode) throws Exception {
        // One-element array and latch let the anonymous listener hand back its outcome to the
        // waiting thread.
        final String[] result = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        DebugButton.getInstance().registerOnlineConfig(projectID, new ConfigLoadingListener() {
            @Override
            public void onSuccess() {
                result[0] = "success";
                done.countDown();
            }

            @Override
            public void onFailure(String msg) {
                result[0] = "failure: " + msg;
                done.countDown();
            }
        }, mode);
        // Fails the test if neither callback arrives within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    @Test
    public void onlineConfigGivesTheChosenBuildTypesValues() throws Exception {
        start("debug");
        Files.write(serverFile("button-values").toPath(), CONFIG.getBytes(StandardCharsets.UTF_8));

        assertEquals("success", register("button-values", DebugButton.LOAD_INSTANTLY));
        // No build type chosen yet, so release's "30" is read and converted to Integer because the
        // default 0 is one.
        assertEquals(Integer.valueOf(30), DebugButton.getInstance().get("button-values", "timeout", 0));
        // Writing the project's entry in the map chooses dev for later reads.
        ConfigManager.getInstance().getCurrentBuildTypeMap().put("button-values", "dev");
        assertEquals("https://api.test.example", DebugButton.getInstance().get("button-values", "apiHost", ""));
        assertEquals(Integer.valueOf(5), DebugButton.getInstance().get("button-values", "timeout", 0));
        // The default's type picks the conversion: a long default gives Long 5, and a char default
        // gives '5', the value's character.
        assertEquals(Long.valueOf(5), DebugButton.getInstance().get("button-values", "timeout", 0L));
        assertEquals(Character.valueOf('5'), DebugButton.getInstance().get("button-values", "timeout", '0'));
        // A project with no config gives the caller's default.
        assertEquals(Integer.valueOf(7), DebugButton.getInstance().get("unknown-project", "timeout", 7));
        // A key the chosen build type lacks gives the caller's default.
        assertEquals(Integer.valueOf(3), DebugButton.getInstance().get("button-values", "retries", 3));
    }

    @Test
    public void buttonOnEveryScreenOpensTheProjectListAndItsConfigScreen() throws Exception {
        Application app = start("debug");
        Files.write(serverFile("button-screens").toPath(), CONFIG.getBytes(StandardCharsets.UTF_8));
        assertEquals("success", register("button-screens", DebugButton.LOAD_INSTANTLY));
        final int[] doubleTaps = new int[1];
        DebugButton.getInstance().setDoubleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doubleTaps[0]++;
            }
        });

        // setup() takes the activity through resume, so the button is already in its decor view.
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();
        FloatView button = find((ViewGroup) page.get().getWindow().getDecorView());
        // One tap, then a 400 ms idle, starts GlobalSettingActivity.
        tap(button);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GlobalSettingActivity.class.getName(), started.getComponent().getClassName());
        // Two taps in quick succession count as one double tap: the listener runs once and no
        // activity is started.
        tap(button);
        tap(button);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(1, doubleTaps[0]);
        assertNull(shadowOf(app).getNextStartedActivity());

        // The first page is paused before the settings screen is built, as when leaving it.
        page.pause();
        GlobalSettingActivity settings = Robolectric.buildActivity(GlobalSettingActivity.class).setup().get();
        // The settings screen itself carries no floating button.
        assertNull(find((ViewGroup) settings.getWindow().getDecorView()));
        ListView list = (ListView) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        // Finds the row whose item is the project id; it stays -1 if the project is not listed.
        int row = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if ("button-screens".equals(list.getItemAtPosition(i))) {
                row = i;
            }
        }
        // The row is clicked with no view, using the position as both position and id.
        list.performItemClick(null, row, row);
        started = shadowOf(settings).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("button-screens", started.getStringExtra("projectID"));

        // Hiding for monkey tests sets the button GONE and reports the flag as set.
        DebugButton.getInstance().hideDebugButtonForMonkeyTest(true);
        assertEquals(View.GONE, button.getVisibility());
        assertTrue(DebugButton.getInstance().isHideDebugButtonForMonkeyTest());
    }

    @Test
    public void keptConfigServesWhenTheServerFailsUnlessStrict() throws Exception {
        start("debug");
        File file = serverFile("button-offline");
        Files.write(file.toPath(), CONFIG.getBytes(StandardCharsets.UTF_8));
        assertEquals("success", register("button-offline", DebugButton.LOAD_STRICTLY));
        // The file is removed after a strict success, so later loads from the server fail.
        file.delete();

        // Clearing the in-memory config leaves only what was kept from the earlier load: a strict
        // load fails, while an instant one succeeds from the kept copy.
        ConfigManager.getInstance().getConfigData().clear();
        assertTrue(register("button-offline", DebugButton.LOAD_STRICTLY).startsWith("failure: "));
        assertEquals("success", register("button-offline", DebugButton.LOAD_INSTANTLY));
        assertEquals(Integer.valueOf(30), DebugButton.getInstance().get("button-offline", "timeout", 0));
        // A project never loaded before has nothing kept, so even an instant load fails.
        assertTrue(register("button-never", DebugButton.LOAD_INSTANTLY).startsWith("failure: "));

        // A chosen type that was deleted since gives the default.
        ConfigManager.getInstance().getCurrentBuildTypeMap().put("button-offline", "gone");
        assertEquals(Integer.valueOf(9), DebugButton.getInstance().get("button-offline", "timeout", 9));
    }

    @Test
    public void releaseBuildHasNoButton() {
        start("release");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertNull(find((ViewGroup) activity.getWindow().getDecorView()));
    }

    /**
     * A short tap: down and up at (10, 10) sharing one down time, 50 ms apart, then a 60 ms idle
     * for the button's handling.
     */
    static void tap(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
    }

    /**
     * Depth-first search of the view tree returning the first FloatView found, or null when there
     * is none.
     */
    static FloatView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof FloatView) {
                return (FloatView) child;
            }
            if (child instanceof ViewGroup && find((ViewGroup) child) != null) {
                return find((ViewGroup) child);
            }
        }
        return null;
    }
}
