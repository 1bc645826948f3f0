/*
 * Turns the activity result of one picker request into a call to the JavaScript success or cancel
 * callback. RNXImagePicker creates one listener per pick with of, adds it with register before
 * starting the picker, and calls unregister if the picker fails to start.
 */
package com.obdetro.react.modules.imagepicker;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.uelogutil.ULStringUtils;

/**
 * One-shot listener for a picker result. It removes itself on the first result of a picker
 * request, so each listener serves exactly one pick; results of other requests pass it by.
 */
public class ImagePickerActivityEvent implements ActivityEventListener {
    private static final String TAG = "ImagePickerActivityEven";
    /**
     * Receives the picked item's URI string as its only argument. It may be null, in which case a
     * successful result is dropped.
     */
    private Callback mSuccessCallback;
    /**
     * Called with no arguments. It may be null, in which case a cancel is dropped.
     */
    private Callback mCancelCallback;
    private ReactApplicationContext mReactApplicationContext;

    public ImagePickerActivityEvent(Callback successCallback, Callback cancelCallback, ReactApplicationContext reactApplicationContext) {
        this.mSuccessCallback = successCallback;
        this.mCancelCallback = cancelCallback;
        this.mReactApplicationContext = reactApplicationContext;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Any other request code returns before the listener removes itself, so this listener
        // keeps waiting for its own result.
        if (requestCode != RNXImagePicker.REQUEST_IMAGE && requestCode != RNXImagePicker.REQUEST_VIDEO
                && requestCode != RNXImagePicker.REQUEST_VIDEO_IMAGE) {
            return;
        }
        // The listener is removed before any callback runs, so a later result cannot reach it and
        // invoke its callbacks a second time.
        mReactApplicationContext.removeActivityEventListener(this);
        // The selected content URI is passed as a string, or empty if the intent holds no data. A
        // non-OK result falls through to the cancel callback.
        if (resultCode == Activity.RESULT_OK) {
            // The three branches differ only in the log label. Each returns after the success
            // callback, so the cancel call below is not reached.
            if (requestCode == RNXImagePicker.REQUEST_IMAGE) {
                String img = data.getDataString();
                Log.u(TAG, String.format("Image:%s", img));
                suuccessCallback(ULStringUtils.nullToEmpty(img));
                return;

            } else if (requestCode == RNXImagePicker.REQUEST_VIDEO) {
                String img = data.getDataString();
                Log.u(TAG, String.format("Image:%s", img));
                suuccessCallback(ULStringUtils.nullToEmpty(img));
                return;
            } else if (requestCode == RNXImagePicker.REQUEST_VIDEO_IMAGE) {
                String img = data.getDataString();
                Log.u(TAG, String.format("Image And Video:%s", img));
                suuccessCallback(ULStringUtils.nullToEmpty(img));
                return;
            }
        }

        if (mCancelCallback != null) {
            mCancelCallback.invoke();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    private void suuccessCallback(Object data) {
        if (mSuccessCallback != null) {
            mSuccessCallback.invoke(data);
        }
    }

    public static ImagePickerActivityEvent of(Callback successCallback, Callback cancelCallback, ReactApplicationContext reactApplicationContext) {
        return new ImagePickerActivityEvent(successCallback, cancelCallback, reactApplicationContext);
    }

    public static void register(ReactApplicationContext applicationContext, ImagePickerActivityEvent event) {
        applicationContext.addActivityEventListener(event);
    }

    public static void unregister(ReactApplicationContext applicationContext, ImagePickerActivityEvent event) {
        applicationContext.removeActivityEventListener(event);
    }
}
