/*
 * Drives the recovery screen under Robolectric. One test fills the folder returned by
 * StandInServer.start with a version record and an APK, opens RecoveryActivity the way an outside
 * caller would, and follows the download button through its text states until the cached APK
 * equals the served bytes. The other test writes a marker file that is cut short into the app's
 * files folder and checks that the tip still shows the code. Both tests depend on waitForText,
 * which lets background work finish while it pumps the main looper.
 */
package com.evsafen.sdk.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.evsafen.sdk.R;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RecoveryActivityTest {

    /**
     * Polls up to 200 times, 50 ms apart, which is about 10 seconds. Each round idles the main
     * looper so that callbacks posted from background threads can change the view. The final
     * assertEquals gives a readable failure when the text never arrives.
     */
    private static void waitForText(TextView view, String text) throws InterruptedException {
        for (int i = 0; i < 200 && !text.contentEquals(view.getText()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(text, view.getText().toString());
    }

    /** The recovery screen finds the fixed version (its vid a number), downloads it, checks its MD5 and installs it. */
    @Test
    public void fixedVersionIsFoundDownloadedCheckedAndInstalled() throws Exception {
        File server = StandInServer.start();
        // A nanoTime suffix makes the bytes differ on every run, so a file left in the cache by an
        // earlier run cannot pass the final byte comparison.
        byte[] apk = ("apk " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        File served = new File(server, "files/apk/school-8010030.apk");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), apk);
        new File(server, "versions").mkdirs();
        // The record for pid 80082 gives vid as a JSON number and carries the MD5 of exactly the
        // bytes written above. %032x pads with leading zeros, so a digest whose first byte is
        // below 0x10 still gives 32 hex characters.
        Files.write(new File(server, "versions/80082.json").toPath(), new JSONObject().put("vid", 8010030).put("pid", "80082")
                .put("updateUrl", "https://ms.vendor.example/apk/school-8010030.apk")
                .put("checksum", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk))))
                .toString().getBytes(StandardCharsets.UTF_8));

        // As RecoveryModelManager starts it.
        RecoveryActivity activity = Robolectric.buildActivity(RecoveryActivity.class,
                new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        // The tip is checked straight after setup, before the version lookup completes, so it has
        // to be set while the activity is created.
        assertTrue(((TextView) activity.findViewById(R.id.recovery_tv_tip)).getText().toString().startsWith("检测到"));
        Button download = activity.findViewById(R.id.recovery_btn_download_app);
        waitForText(download, "有新版本，点击下载");

        // The click only happens once the button offers a new version, so it acts on a loaded
        // version record.
        download.performClick();
        waitForText(download, "安装中...");
        // The installing text alone proves nothing about the bytes, so the file named
        // RecoveryActivity.APK_FILE in the external cache must match what was served.
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getExternalCacheDir(), RecoveryActivity.APK_FILE).toPath()));
    }

    /** A marker file cut short (fewer rows than its count, as an interrupted rewrite leaves it) still opens the screen. */
    @Test
    public void cutShortMarkerFileStillShowsTheRecoveryCode() throws Exception {
        StandInServer.start();
        // The header announces 2 rows but only one follows, with no trailing newline. The reader
        // must accept this short file rather than refuse to open the screen.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "recovery_marker").toPath(),
                "--FILE_MAP--\n2\nrecovery_code_:_R42".getBytes(StandardCharsets.UTF_8));
        RecoveryActivity activity = Robolectric.buildActivity(RecoveryActivity.class,
                new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        // The code R42 can only come from the single row that is present.
        assertTrue(((TextView) activity.findViewById(R.id.recovery_tv_tip)).getText().toString().endsWith("R42"));
    }
}
