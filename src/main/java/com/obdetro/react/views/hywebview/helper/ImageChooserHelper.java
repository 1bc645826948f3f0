/*
 * Serves a web page's file-chooser request by letting the user take a photo or pick an image, then
 * handing the chosen URIs back to the WebView. addActivityResult must be called first: it stores
 * the React context that every later step reads, and it registers the listener that receives the
 * camera or album result. onShowFileChooser and onShowFileChooserAboveL store a pending callback
 * and show a three-option dialog. The camera and album options start an activity for result. The
 * listener, a cancel or a permission refusal then answers the pending callback with URIs or null.
 */
package com.obdetro.react.views.hywebview.helper;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.views.dialog.SelectDialog;
import com.evsafen.sdk.utils.Log;
import com.evsafen.standardwormpex.toast.ShadowToast;

import java.io.File;

public class ImageChooserHelper {
    private static final String TAG = "ImageChooserHelper";

    // 相册选择请求码
    private static final int FILECHOOSER_RESULTCODE_FOR_ALBUM_ANDROID_5 = 30002;
    // 拍照请求码
    private static final int FILECHOOSER_RESULTCODE_FOR_CAMERA_ANDROID_5 = 30001;

    /**
     * Pending single-URI callback from onShowFileChooser; the activity-result listener clears it
     * after delivering.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending multi-URI callback from onShowFileChooserAboveL; uploadMessageReceive clears it
     * after each delivery, so it is answered once.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;

    /**
     * Set by openCamera before the camera is launched, and returned as the only result when the
     * camera request ends with RESULT_OK.
     */
    private Uri imageUri; // 拍照后生成的 uri
    private ReactApplicationContext reactContext;

    /**
     * Must run before either onShowFileChooser method, because showPhotoDialog uses the context
     * stored here; each call registers another listener on the context.
     */
    public void addActivityResult(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
        reactContext.addActivityEventListener(new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
                // Results for other request codes are ignored.
                if (requestCode == FILECHOOSER_RESULTCODE_FOR_ALBUM_ANDROID_5 ||
                        requestCode == FILECHOOSER_RESULTCODE_FOR_CAMERA_ANDROID_5) {
                    // With no pending callback there is nothing to answer.
                    if (null == uploadMessage && null == uploadMessageAboveL) {
                        return;
                    }
                    // A missing intent or a non-OK result gives null for the single-URI callback.
                    Uri result = (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();

                    // When both callbacks are pending, the multi-URI callback takes precedence.
                    if (uploadMessageAboveL != null) {
                        onActivityResultAboveL(requestCode, resultCode, intent);
                    } else if (uploadMessage != null) {
                        uploadMessage.onReceiveValue(result);
                        uploadMessage = null;
                    }
                }
            }

            @Override
            public void onNewIntent(Intent intent) {

            }
        });
    }

    /**
     * Builds the array for the multi-URI callback. For the album code it first takes every
     * ClipData item, and a non-null data string then replaces that with a one-element array. For
     * the camera code it returns imageUri. A non-OK result leaves results null, and
     * uploadMessageReceive delivers the array either way.
     */
    @SuppressWarnings("null")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == FILECHOOSER_RESULTCODE_FOR_ALBUM_ANDROID_5) {
                if (intent != null) {
                    String dataString = intent.getDataString();
                    ClipData clipData = intent.getClipData();
                    if (clipData != null) {
                        // Example: picking three images gives a ClipData with 3 items and a
                        // three-element array, unless getDataString is also set.
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            if (requestCode == FILECHOOSER_RESULTCODE_FOR_CAMERA_ANDROID_5) {
                results = new Uri[]{imageUri};
            }
        }
        uploadMessageReceive(results);
    }

    /**
     * 返回相应 uri,resultCode=0时返回空
     *
     * @param results
     */
    private void uploadMessageReceive(Uri[] results) {
        // Clearing after delivery keeps a later result, cancel or permission refusal from
        // answering the same callback again.
        if (uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(results);
            uploadMessageAboveL = null;
        }
    }

    /**
     * The untyped ValueCallback is stored as the single-URI callback; the dialog uses the context
     * saved by addActivityResult.
     */
    public void onShowFileChooser(ValueCallback valueCallback) {
        uploadMessage = valueCallback;
        showPhotoDialog(reactContext);
    }

    public void onShowFileChooserAboveL(ValueCallback<Uri[]> valueCallback) {
        uploadMessageAboveL = valueCallback;
        showPhotoDialog(reactContext);
    }

    /**
     * 显示选择对话框
     */
    private void showPhotoDialog(final ReactApplicationContext reactContext) {
        // Each option dismisses the dialog after it acts; cancel answers whichever callback is
        // pending with null, so the request is still completed.
        SelectDialog dialog = new SelectDialog(reactContext.getCurrentActivity(),
                new SelectDialog.CameraOpenListener() {
                    @Override
                    public void onClick(SelectDialog dialog) {
                        openCamera(reactContext);
                        dialog.dismiss();
                    }
                }, new SelectDialog.AblumOpenListener() {
            @Override
            public void onClick(SelectDialog dialog) {
                openImageChooser(reactContext);
                dialog.dismiss();
            }
        }, new SelectDialog.DialogCancelListener() {
            @Override
            public void onClick(SelectDialog dialog) {
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                }
                uploadMessageReceive(null);
                dialog.dismiss();
            }
        });
        // An outside tap cannot close the dialog without a pending callback being answered through
        // one of the buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 打开系统相机
     */
    public void openCamera(ReactApplicationContext reactApplicationContext) {
        // 验证摄像头权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (
                ContextCompat.checkSelfPermission(reactApplicationContext.getCurrentActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(reactApplicationContext.getCurrentActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                ) {

            // On M and later, a missing camera or write-storage permission shows a toast, answers
            // any pending callback with null and stops before launching.
            ShadowToast.show(Toast.makeText(reactApplicationContext.getCurrentActivity(), "请打开应用的拍照权限", Toast.LENGTH_LONG));
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
            }
            uploadMessageReceive(null);

            return;
        }


        // The photo file sits in the external storage root and is named after the current
        // millisecond time with a .jpg suffix.
        File imageStorageDir = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".jpg");
        // sdk24以上要使用 fileProvider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From N on, the URI comes from the FileProvider whose authority is the application
            // package name followed by ".provider".
            imageUri = FileProvider.getUriForFile(reactApplicationContext,
                    reactApplicationContext.getApplicationContext().getPackageName() + ".provider", imageStorageDir);
        } else {
            imageUri = Uri.fromFile(imageStorageDir);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write to imageUri, which is why the camera result is read
        // from that field and not from the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        try {
            // If starting the activity throws, the message is logged and no callback is answered
            // on this path.
            reactApplicationContext.getCurrentActivity().startActivityForResult(intent, FILECHOOSER_RESULTCODE_FOR_CAMERA_ANDROID_5);
        } catch (Exception e) {
            Log.u(TAG, e.getMessage());
        }
    }


    /**
     * 打开选择图片工具
     */
    private void openImageChooser(ReactApplicationContext reactApplicationContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(reactApplicationContext.getCurrentActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Album picking on M and later checks only write-storage permission; without it the
            // request ends with null.
            ShadowToast.show(Toast.makeText(reactApplicationContext.getCurrentActivity(), "请打开应用的相册权限", Toast.LENGTH_LONG));
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
            }
            uploadMessageReceive(null);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        try {
            reactApplicationContext.getCurrentActivity().startActivityForResult(Intent.createChooser(intent, "Image Chooser"), FILECHOOSER_RESULTCODE_FOR_ALBUM_ANDROID_5);
        } catch (Exception e) {
            Log.u(TAG, e.getMessage());
        }
    }
}
