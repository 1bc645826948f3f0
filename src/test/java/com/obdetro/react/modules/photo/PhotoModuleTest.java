/*
 * Drives PhotoModule, found as "RNXImageManager" through the RNX package host, against a
 * Robolectric activity that receives its permission requests and its started activities. The host
 * context must get onHostResume with that activity before any call, because permission requests
 * and activity results both go through it. Each JS call gets a Result, and the assertions read its
 * value or code once the test has answered the permission dialog or the started activity.
 */
package com.obdetro.react.modules.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.obdetro.react.modules.ModulesTestHost.Result;
import com.obdetro.react.modules.PackagesTestHost;
import com.obdetro.react.modules.PermissionTestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PhotoModuleTest {

    /** selectPicture asks for the album permission, opens the album and answers with the picked image. */
    @Test
    public void picksAPictureFromTheAlbumOnceAllowed() {
        Application app = PackagesTestHost.start();
        PackagesTestHost host = new PackagesTestHost(PackagesTestHost.rnxReactPackage(PhotoModule.class));
        PhotoModule photo = host.module("RNXImageManager");
        PermissionTestActivity activity = Robolectric.buildActivity(PermissionTestActivity.class).setup().get();
        host.context.onHostResume(activity);
        // The package manager gets one activity that resolves ACTION_PICK on the external images
        // URI, so the module's album intent has a target to start.
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo album = new ResolveInfo();
        album.activityInfo = new ActivityInfo();
        album.activityInfo.packageName = "com.android.gallery3d";
        album.activityInfo.name = "com.android.gallery3d.Pick";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(pick, album);

        Result picked = new Result();
        photo.selectPicture(false, picked);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, activity.requested);
        // Granting alone does not finish the request: activity.answer(true) hands the dialog
        // outcome to the waiting module, and idling the main looper lets the album start it posts
        // run.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.answer(true);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
        // The request code taken from the started intent routes the result back to the module's
        // listener, and the content URI in the data becomes the resolved string value.
        host.context.onActivityResult(activity, asked.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/9")));
        assertEquals("content://media/external/images/media/9", picked.value);

        // The permission granted above stays held, so this second call goes straight to the album
        // with no answer step, and a cancelled pick resolves with an empty string rather than
        // rejecting.
        Result cancelled = new Result();
        photo.selectPicture(false, cancelled);
        ShadowLooper.idleMainLooper();
        host.context.onActivityResult(activity, shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("", cancelled.value);
    }

    /** Without the camera permission takePhoto is refused with 101. */
    @Test
    public void takePhotoIsRefusedWithoutTheCamera() {
        PackagesTestHost.start();
        PackagesTestHost host = new PackagesTestHost(PackagesTestHost.rnxReactPackage(PhotoModule.class));
        PhotoModule photo = host.module("RNXImageManager");
        PermissionTestActivity activity = Robolectric.buildActivity(PermissionTestActivity.class).setup().get();
        host.context.onHostResume(activity);
        Result taken = new Result();
        photo.takePhoto(false, taken);
        // Refusing the camera permission rejects the promise with code "101".
        activity.answer(false);
        assertEquals("101", taken.code);
    }
}
