/*
 * Exposes a React Native module named ImagePicker with one method that opens the system picker for
 * images, videos or both, according to two flags from JavaScript. Each selector gets the current
 * activity asynchronously and registers a fresh ImagePickerActivityEvent holding the caller's
 * callbacks. It then starts a chooser with the matching request code, and the listener later
 * matches that code and calls success or cancel. If starting the picker throws, the listener is
 * removed and cancel is called at once, so each call ends in at most one callback.
 */
package com.obdetro.react.modules.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;

import com.facebook.react.bridge.AsyncActivityOperator;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.utils.ActivityRequestCodeUtil;
import com.evsafen.sdk.utils.Log;

public class RNXImagePicker extends ReactContextBaseJavaModule {
    private static final String RNX_NAME = "ImagePicker";
    private static final String TAG = "RNXImagePicker";

    /**
     * Three codes are taken from ActivityRequestCodeUtil when the class loads.
     * ImagePickerActivityEvent compares results against them, so they must stay distinct from each
     * other and from the codes of other requests.
     */
    public static final int REQUEST_IMAGE = ActivityRequestCodeUtil.generateJsRequestCode();
    public static final int REQUEST_VIDEO = ActivityRequestCodeUtil.generateJsRequestCode();
    public static final int REQUEST_VIDEO_IMAGE = ActivityRequestCodeUtil.generateJsRequestCode();


    public RNXImagePicker(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void openSelectDialog(ReadableMap readableMap, final Callback success, final Callback cancel) {
        // Both keys are read directly. When both are false, no selector runs and neither callback
        // is ever called.
        boolean showImages = readableMap.getBoolean("showImages");
        boolean showVideos = readableMap.getBoolean("showVideos");

        // The combined case is tested first, so true and true opens one chooser for images and
        // videos rather than two pickers.
        if (showImages && showVideos) {
            selectImageAndVideo(success, cancel);
        } else if (showImages) {
            selectImage(success, cancel);
        } else if (showVideos) {
            selectVideo(success, cancel);
        }
    }

    private void selectImageAndVideo(final Callback success, final Callback cancel) {
        final ReactApplicationContext reactApplicationContext = getReactApplicationContext();

        reactApplicationContext.getCurrentActivityAsync(new AsyncActivityOperator() {
            @Override
            public void operate(Activity activity) {
                final ImagePickerActivityEvent event = ImagePickerActivityEvent.of(success, cancel, getReactApplicationContext());
                // Registered before startActivityForResult so the listener is in place when the
                // result comes back.
                ImagePickerActivityEvent.register(getReactApplicationContext(), event);
                try {
                    // From KitKat on, EXTRA_MIME_TYPES narrows the wildcard type to images and
                    // videos. Older versions get a single combined type string instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("*/*");
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                        activity.startActivityForResult(Intent.createChooser(intent, "图片、视频选择"), REQUEST_VIDEO_IMAGE);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/* video/*");
                        activity.startActivityForResult(Intent.createChooser(intent, "图片、视频选择"), REQUEST_VIDEO_IMAGE);
                    }
                } catch (Exception ex) {
                    Log.u("com.error.picker.image.video", ErrorStackUtil.getCrashStack(ex));
                    ImagePickerActivityEvent.unregister(getReactApplicationContext(), event);
                    cancel.invoke();
                }
            }
        });
    }


    private void selectVideo(final Callback success, final Callback cancel) {
        final ReactApplicationContext reactApplicationContext = getReactApplicationContext();

        reactApplicationContext.getCurrentActivityAsync(new AsyncActivityOperator() {
            @Override
            public void operate(Activity activity) {
                final ImagePickerActivityEvent event = ImagePickerActivityEvent.of(success, cancel, getReactApplicationContext());
                ImagePickerActivityEvent.register(getReactApplicationContext(), event);
                try {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    // Points the pick at the external video collection with a video type, under
                    // the REQUEST_VIDEO code.
                    intent.setDataAndType(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
                    activity.startActivityForResult(Intent.createChooser(intent, "视频选择"), REQUEST_VIDEO);
                } catch (Exception ex) {
                    Log.u("com.error.picker.video", ErrorStackUtil.getCrashStack(ex));
                    ImagePickerActivityEvent.unregister(getReactApplicationContext(), event);
                    cancel.invoke();
                }
            }
        });
    }


    private void selectImage(final Callback success, final Callback cancel) {
        final ReactApplicationContext reactApplicationContext = getReactApplicationContext();

        reactApplicationContext.getCurrentActivityAsync(new AsyncActivityOperator() {
            @Override
            public void operate(Activity activity) {
                final ImagePickerActivityEvent event = ImagePickerActivityEvent.of(success, cancel, getReactApplicationContext());
                ImagePickerActivityEvent.register(getReactApplicationContext(), event);
                try {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    // Same flow as selectVideo, but for the external image collection and
                    // REQUEST_IMAGE.
                    intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");//相片类型
                    activity.startActivityForResult(Intent.createChooser(intent, "图片选择"), REQUEST_IMAGE);
                } catch (Exception ex) {
                    Log.u("com.error.picker.image", ErrorStackUtil.getCrashStack(ex));
                    ImagePickerActivityEvent.unregister(getReactApplicationContext(), event);
                    cancel.invoke();
                }
            }
        });
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this name.
        return RNX_NAME;
    }
}
