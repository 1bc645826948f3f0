/*
 * Builds PermissionsModule through PackagesTestHost under the JS name RNXPermissionsAndroid. It
 * resumes a PermissionTestActivity, which records requested permissions and lets the test answer.
 * RECORD_AUDIO is first unchecked, then requested, granted and answered true; the promise resolves
 * true, and a later check gives true. CAMERA answered false resolves false. gotoAppDetailsPage
 * resolves true and starts the application-details settings screen.
 */
package com.obdetro.react.modules.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;

import com.obdetro.react.modules.ModulesTestHost.Result;
import com.obdetro.react.modules.PackagesTestHost;
import com.obdetro.react.modules.PermissionTestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PermissionsModuleTest {

    /** RNXPermissionsAndroid checks a permission, asks the user for it and tells the answer. */
    @Test
    public void checksAndRequestsAPermission() {
        Application app = PackagesTestHost.start();
        PackagesTestHost host = new PackagesTestHost(PackagesTestHost.rnxReactPackage(PermissionsModule.class));
        PermissionsModule permissions = host.module("RNXPermissionsAndroid");
        PermissionTestActivity activity = Robolectric.buildActivity(PermissionTestActivity.class).setup().get();
        // The module asks through the current activity, so it is resumed first.
        host.context.onHostResume(activity);

        Result before = new Result();
        permissions.checkPermission(Manifest.permission.RECORD_AUDIO, before);
        assertEquals(false, before.value);
        Result asked = new Result();
        permissions.requestPermission(Manifest.permission.RECORD_AUDIO, asked);
        // Runs the main looper so the request reaches the activity.
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, activity.requested);
        // The permission is granted before answering, so the check that follows sees it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.answer(true);
        assertEquals(true, asked.value);
        Result after = new Result();
        permissions.checkPermission(Manifest.permission.RECORD_AUDIO, after);
        assertEquals(true, after.value);

        Result denied = new Result();
        permissions.requestPermission(Manifest.permission.CAMERA, denied);
        ShadowLooper.idleMainLooper();
        // Nothing is granted for CAMERA, and the false answer resolves false.
        activity.answer(false);
        assertEquals(false, denied.value);

        Result details = new Result();
        permissions.gotoAppDetailsPage(details);
        ShadowLooper.idleMainLooper();
        assertEquals(true, details.value);
        // The settings screen is started from the resumed activity.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
