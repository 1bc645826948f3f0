/*
 * Covers FileUtil's encrypted files and SdcardStorageUtil's copy on external storage. The second
 * test lists the app's task so the activity stack accepts the activity, and denies the storage
 * permission so that saving makes that activity request it. It then grants the permission and
 * hands the result to PermissionManager. After that the value must read back, and no file in the
 * folder on external storage may hold it as plain text.
 */
package com.evsafen.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.evsafen.sdk.SdkStart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Encrypted storage: app files and the SD-card copy, which waits for the storage permission. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void filesAreWrittenEncryptedAndReadBack() throws Exception {
        Application app = SdkStart.run();
        File file = new File(app.getFilesDir(), "sdk-secret");
        FileUtil.write(file, "plain words");
        // The raw bytes must not contain the text, yet FileUtil.read returns it, so the round trip
        // goes through encoding and decoding.
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("plain words"));
        assertEquals("plain words", FileUtil.read(file));
    }

    @Test
    public void sdcardCopyIsWrittenOnceThePermissionIsGranted() throws Exception {
        Application app = SdkStart.run();
        // The device lists the app's task, so the activity stack takes its activities as the app's own.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, Activity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The permission is denied before saving, so the save cannot write yet and has to ask for
        // it.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SdcardStorageUtil<String> store = new SdcardStorageUtil<>("sdk-gid", String.class);
        // While the permission is denied, the save must request it from the foreground activity.
        // Until then, readDateFromSdcard gives null.
        store.saveDateToSdcardAndRequestPermission("gid-42");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertNull(store.readDateFromSdcard());

        // The app's activities hand the result to the broker (RNXDelegate.onRequestPermissionsResult).
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting the permission alone is not enough. This callback, with the original request
        // code, is what makes the pending value reach the card.
        PermissionManager.getInstance().onRequestPermissionsResult(request.requestCode,
                request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("gid-42", store.readDateFromSdcard());
        // Every file in the folder is scanned, so no copy may keep the value readable.
        for (File file : new File(Environment.getExternalStorageDirectory(), "evsafen").listFiles()) {
            assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("gid-42"));
        }
    }
}
