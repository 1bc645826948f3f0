/*
 * Covers the update path from the version check to the installer intent. The first test serves a
 * version record and an APK from the StandInServer folder and runs UpdateUtil.checkUpdate with an
 * older current version. It then finds the ChooseDialog, clicks its action, and waits in started()
 * for an install intent with a content URI. The other two tests call InstallUtil.install directly.
 * In one, install rights are missing, so the settings page must be granted and its result returned
 * before the installer starts; in the other there is no activity, so the application starts the
 * installer.
 */
package com.evsafen.sdk.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.evsafen.sdk.SdkStart;
import com.evsafen.sdk.utils.InstallUtil;
import com.evsafen.sdk.utils.MD5Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;

/** The app update: a newer version from the server shows the dialog, and its download goes to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateUtilTest {

    @Test
    public void newerVersionShowsTheDialogAndItsApkGoesToTheInstaller() throws Exception {
        File server = StandInServer.start();
        byte[] apk = new byte[48 * 1024];
        // Seed 5 fixes the APK bytes, so the checksum written below is the same on every run.
        new Random(5).nextBytes(apk);
        File apkFile = new File(server, "files/sdk/update.apk");
        apkFile.getParentFile().mkdirs();
        Files.write(apkFile.toPath(), apk);
        File version = new File(server, "versions/sdk-update.json");
        version.getParentFile().mkdirs();
        // vid is a string here, and 8010033 is above the 8010025 passed to checkUpdate, so the
        // record is newer. The checksum is taken from the served file, so the download must pass
        // the MD5 check to reach the installer.
        Files.write(version.toPath(), ("{\"vid\":\"8010033\",\"updateByNative\":true,\"updateMessage\":\"Fixes\","
                + "\"checksum\":\"" + MD5Util.calculateMD5(apkFile) + "\","
                + "\"updateUrl\":\"http://update.example/sdk/update.apk\"}").getBytes(StandardCharsets.UTF_8));
        Application app = SdkStart.run();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Install rights are granted beforehand, so this flow goes straight to the installer; the
        // detour through the settings page is covered by installAsksForTheRightFirst.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);

        CountDownLatch answered = new CountDownLatch(1);
        // The callback only counts down and its argument is ignored, so the dialog assertions
        // below carry the test.
        UpdateUtil.checkUpdate(activity, "sdk-update", "8010025", ok -> answered.countDown());
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        // The dialog is shown from a posted task, so the main looper is idled after the answer
        // before the dialog is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ChooseDialog);
        assertEquals("版本更新", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertEquals("Fixes", ((TextView) dialog.findViewById(R.id.tv_dialog_content)).getText().toString());

        // The click starts the download. started() keeps idling the looper until the install
        // intent appears or about 10 seconds pass.
        dialog.findViewById(R.id.btn_dialog_action).performClick();
        Intent install = started(shadowOf(activity), Intent.ACTION_INSTALL_PACKAGE);
        // The data must be a content URI from the app's provider authority rather than a file
        // path.
        assertEquals("com.garronix.school.provider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/update.apk"));
    }

    /** Without the right to install, the settings page is opened first and the install follows its result. */
    @Test
    public void installAsksForTheRightFirst() throws Exception {
        Application app = SdkStart.run();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app.apk");
        // The file's content plays no part in what is asserted; it only has to exist.
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);

        InstallUtil.install(activity, apk);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings page must have been started for a result, which is what lets receiveResult
        // below deliver back to the activity.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());

        // The right is granted before the result is delivered, so the check made when the result
        // arrives sees installs as allowed.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // started() throws if no install intent appears, so reaching the end of the method is the
        // pass.
        started(shadowOf(activity), Intent.ACTION_INSTALL_PACKAGE);
    }

    /** Without an activity (none on top) the installer is started from the application. */
    @Test
    public void installWithoutActivityStartsTheInstaller() throws Exception {
        Application app = SdkStart.run();
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});

        // With a null activity, the intent can only be started from the application, which the
        // next assertion checks on the application's shadow.
        InstallUtil.install(null, apk);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(app).getNextStartedActivity().getAction());
    }

    /** The activity started with this action, while the main thread runs what the download and the install post. */
    private static Intent started(ShadowActivity activity, String action) throws InterruptedException {
        // Runs up to 200 rounds, 50 ms apart. Each round idles the looper and drains every started
        // intent, dropping those with another action, such as the settings page. After about 10
        // seconds it throws an AssertionError.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = activity.getNextStartedActivity()) != null; ) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing started with " + action);
    }
}
