package com.evsafen.sdk.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.evsafen.GlobalEnvInitHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CrashCaptureTest {

    /** As the build's AssignAcceptProp and the start's GlobalEnvInitHelper.init set them. */
    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        GlobalEnvInitHelper.sPid = "80082";
        GlobalEnvInitHelper.sVid = "8010025";
        GlobalEnvInitHelper.variantName = "release";
        GlobalEnvInitHelper.init(app);
        return app;
    }

    /**
     * Polls up to 200 times at 100 ms, about 20 seconds, for a subdirectory of dir whose "params"
     * file contains text, and fails if none turns up. A directory that does not exist yet lists as
     * null and is read as empty.
     */
    public static File waitFor(File dir, String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            File[] posted = dir.listFiles();
            for (File one : posted == null ? new File[0] : posted) {
                File params = new File(one, "params");
                if (params.isFile() && new String(Files.readAllBytes(params.toPath()), StandardCharsets.UTF_8).contains(text)) {
                    return one;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nothing posted to " + dir + " with " + text);
    }

    @Test
    public void javaCrashIsSavedThenUploadedByTheCrashService() throws Exception {
        // The returned directory is where the server writes what it receives; crash reports land
        // under posted/crash.
        File server = StandInServer.start();
        Application app = start();
        UncaughtExceptionHandlerInitHelper.sInitBreakPad = true;
        UncaughtExceptionHandlerInitHelper.sInitJavaCrashCollector = true;
        // The previous default handler is saved so the finally block can put it back, and later
        // tests do not run with the crash handler installed.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The nanoTime suffix makes the marker unique, so waitFor matches this run's report and
        // not one left in the server directory by an earlier run.
        final String marker = "crash-" + System.nanoTime();
        try {
            UncaughtExceptionHandlerInitHelper.init(app);
            Thread crasher = new Thread(new Runnable() {
                @Override
                public void run() {
                    throw new IllegalStateException(marker);
                }
            }, "crasher");
            crasher.start();
            // The uncaught handler runs on the crashing thread before it ends, so join() returns
            // only after the crash has been handled.
            crasher.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        Intent sent = null;
        // Drains every recorded service start and keeps the last one whose "from_file" extra is
        // false; an intent without that extra reads as true and is skipped.
        for (Intent one; (one = shadowOf(app).getNextStartedService()) != null; ) {
            if (!one.getBooleanExtra("from_file", true)) {
                sent = one;
            }
        }
        assertNotNull("the crash was handed to CrashSendService", sent);
        File saved = new File(sent.getStringExtra("file_path"));
        // The intent must flag the crash as written to a file, and that file must exist before any
        // upload.
        assertTrue(sent.getBooleanExtra("in_bcp_file", false) && saved.isFile());

        // Robolectric records started services without running them, so the service is built and
        // started here with the captured intent.
        Robolectric.buildService(CrashSendService.class, sent).create().startCommand(0, 1);
        File report = waitFor(new File(server, "posted/crash"), marker);
        JSONObject params = new JSONObject(new String(Files.readAllBytes(new File(report, "params").toPath()), StandardCharsets.UTF_8));
        // The crashing Runnable is an inner class of this test, so its frame names
        // CrashCaptureTest.
        assertTrue(params.getString("crashStack").contains("CrashCaptureTest"));
        assertTrue(new String(Files.readAllBytes(new File(report, "threadInfo").toPath()), StandardCharsets.UTF_8).contains("[Thread: "));
        assertEquals("android_java", new String(Files.readAllBytes(new File(report, "clientType").toPath()), StandardCharsets.UTF_8));
        // Waits up to 50 × 100 ms, 5 seconds, for the saved file to be removed after the upload.
        for (int i = 0; i < 50 && saved.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue("an uploaded crash file is deleted", !saved.exists());
    }

    @Test
    public void crashTestBroadcastCrashesATestBuildOnlyWhenTheShellSendsIt() {
        Application app = start();
        // As UncaughtExceptionHandlerInitHelper.init does in a test build.
        CrashBroadcastReceiver.getInstance().register();

        // Another app holds no DUMP: its broadcast does nothing.
        app.sendBroadcast(new Intent("com.garronix.action.CRASH_TEST"));
        // Idling runs the receiver on the main looper; with no DUMP granted nothing is thrown.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The shell (adb) holds it, and the test build crashes as asked.
        shadowOf(app).grantPermissions(Manifest.permission.DUMP);
        app.sendBroadcast(new Intent("com.garronix.action.CRASH_TEST"));
        // With DUMP granted, the receiver's ArithmeticException surfaces from the looper run.
        assertThrows(ArithmeticException.class, () -> ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS));
    }

    @Test
    public void deviceRamIsTotalThenAvailable() {
        Application app = start();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4096L << 20 is 4096 × 1,048,576 bytes, so the expected text shows 4096MB total and, from
        // availMem, 1024MB available.
        memory.totalMem = 4096L << 20;
        memory.availMem = 1024L << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        Map<String, String> info = UncaughtExceptionManager.generateCrashInfo(null, new RuntimeException("x"), app);
        assertTrue(info.get("deviceInfoJsonDetails"), info.get("deviceInfoJsonDetails").contains("\"deviceRam\":\"4096MB(1024MB)\""));
    }
}
