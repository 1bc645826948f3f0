package com.obdetro.react.modules.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.JavaOnlyMap;
import com.evsafen.sdk.SdkSvcStart;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.ModulesTestHost.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** ImagePicker opens the system picker and calls back with the picked URI, or cancel. */
@RunWith(RobolectricTestRunner.class)
public class RNXImagePickerTest {
    @Test
    public void thePickedImageIsCalledBackAndOtherResultsPassBy() {
        SdkSvcStart.run();
        ModulesTestHost host = new ModulesTestHost();
        Activity activity = host.resumeActivity();
        Result success = new Result();
        Result cancel = new Result();
        host.module(RNXImagePicker.class).openSelectDialog(JavaOnlyMap.of("showImages", true, "showVideos", false), success, cancel);
        // Runs queued main-looper work so the picker is actually started before it is looked up.
        ModulesTestHost.idle();

        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A result of another request reaches the listeners first; the pick still comes through.
        host.context.onActivityResult(activity, picker.requestCode + 1000, Activity.RESULT_OK, new Intent());
        // The foreign request code, picker code plus 1000, must leave cancel unsettled.
        assertFalse(cancel.isSettled());
        host.context.onActivityResult(activity, picker.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/3")));
        // Success receives the picked URI as a string in its first argument.
        assertEquals("content://media/external/images/media/3", success.args[0]);
        // A successful pick settles only success, never cancel as well.
        assertFalse(cancel.isSettled());
    }

    @Test
    public void aCancelledPickCallsCancel() {
        SdkSvcStart.run();
        ModulesTestHost host = new ModulesTestHost();
        Activity activity = host.resumeActivity();
        Result cancel = new Result();
        host.module(RNXImagePicker.class).openSelectDialog(JavaOnlyMap.of("showImages", true, "showVideos", true), new Result(), cancel);
        ModulesTestHost.idle();
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        // A cancelled pick carries no data, so null is passed as the intent.
        host.context.onActivityResult(activity, requestCode, Activity.RESULT_CANCELED, null);
        // An empty argument array shows cancel was called with nothing.
        assertEquals(0, cancel.args.length);
    }
}
