/*
 * Exposes a React Native bridge module that lets JavaScript pick a gallery image or take a camera
 * photo, optionally crop either one through the system crop screen, and capture the screen, a
 * view, a WebView or a ScrollView as an image. Each picture flow first checks runtime permissions.
 * It then registers a one-shot activity-result listener keyed by a fresh request code, starts the
 * external activity on the main thread, and settles the promise from that listener. Pending
 * permission callbacks are shared state: they are keyed by an incrementing code and cleared as
 * results arrive. Screenshot calls pass shared screenshot utilities a callback that wraps the
 * promise.
 */
package com.obdetro.react.modules.photo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.ReactShadowNode;
import com.facebook.rn30.csslayout.CSSNode;
import com.obdetro.react.adapter.UIManagerAdapter;
import com.obdetro.react.utils.screencapture.ScreenCaptureCallBack;
import com.obdetro.react.utils.screencapture.ScreenCaptureUtils;
import com.obdetro.tool.RNVersion;
import com.evsafen.sdk.utils.ActivityRequestCodeUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.ScreenShotTools;
import com.evsafen.sdk.utils.ScreenShotUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Implements PermissionListener so that permission results requested through the host activity
 * come back to onRequestPermissionsResult and reach the stored callbacks.
 */
public class PhotoModule extends ReactContextBaseJavaModule implements PermissionListener {

    private static final String TAG = "PhotoModule";
    /** 设备不支持 */
    private static final String ERROR_DEVICE_NOT_AVAILABLE = "100";
    /** 没有照相机权限 */
    private static final String ERROR_NO_CAMERA_PERMISSION = "101";
    /** 没有相册读取权限 */
    private static final String ERROR_NO_PHOTO_LIBRARY_PERMISSION = "102";
    /** 保存图片失败 */
    private static final String ERROR_SAVE_IMAGE_ERROR = "103";
    /** 没有外部存储权限 */
    private static final String ERROR_NO_EXTERNAL_STORAGE_PERMISSION = "104";
    /** 无效的activity */
    private static final String ERROR_INVALID_ACTIVITY = "105";
    /** 无匹配的activity */
    private static final String ERROR_NO_MATCHED_ACTIVITY = "106";

    /**
     * 最大创建次数
     */
    private static final int MAX_CREATE_TIMES = 5;
    /**
     * Starts at 0 and is bumped after every request, so each outstanding request gets its own key;
     * two requests in a row use 0 and then 1.
     */
    private int mPermissionRequestCode = 0;//权限请求标识码累加器，详情可用看requestPermissionsIfNeed
    /**
     * Maps a permission request code to the callback that handles its results;
     * requestPermissionsIfNeed adds entries, and they are removed once their result has been
     * delivered.
     */
    private SparseArray<Callback> mPermissionCallbacks = new SparseArray<>();

    public PhotoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Below Android 6.0 permissions are granted at install time, so the picker opens at once;
     * otherwise read storage access is checked, and if it is missing the picker opens only from
     * the permission callback.
     */
    @ReactMethod
    public void selectPicture(final boolean isCrop, final Promise promise) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                selectPictureReal(isCrop, promise);
            } else {
                if (requestPermissionsIfNeed(new Callback() {
                    @Override
                    public void invoke(Object... args) {
                        // The args follow the order used in onRequestPermissionsResult: index 0
                        // holds the permission names and index 1 the grant results.
                        int[] grantResults = (int[]) args[1];
                        // Only one permission was asked for, so the first result decides; 0 is
                        // PackageManager.PERMISSION_GRANTED, and an empty results array counts as
                        // denied.
                        if (grantResults.length > 0 && grantResults[0] == 0) {
                            selectPictureReal(isCrop, promise);
                        } else {
                            promise.reject(ERROR_NO_EXTERNAL_STORAGE_PERMISSION, "没有外部存储权限");
                        }

                    }
                }, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // True means every permission was already granted and no callback will fire,
                    // so the picker is opened here.
                    selectPictureReal(isCrop, promise);
                }
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "invalid activity", e);
            promise.reject(ERROR_INVALID_ACTIVITY, "invalid activity");
        }
    }

    /**
     * Opens the gallery picker and resolves the promise with the chosen image's URI string, or
     * with an empty string if the pick is cancelled; when isCrop is set the URI goes to
     * cropImageFile instead.
     */
    private void selectPictureReal(boolean isCrop, Promise promise) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject(ERROR_INVALID_ACTIVITY, "not attached activity");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        PackageManager pm = getReactApplicationContext().getPackageManager();
        // Rejecting before any listener is registered means a device without a matching picker app
        // does not leave a listener attached.
        if (intent.resolveActivity(pm) == null) {
            promise.reject(ERROR_NO_MATCHED_ACTIVITY, "no matched activity");
            return;
        }

        // A fresh code lets this listener tell its own result apart from other results delivered
        // to the same context.
        final int finalRequestCode = ActivityRequestCodeUtil.generateJsRequestCode();
        ActivityEventListener listener = new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity resultActivity, int requestCode, int resultCode, Intent data) {
                // Results with other codes are ignored; the matching one removes the listener
                // first, so the listener handles exactly one result.
                if (requestCode == finalRequestCode) {
                    getReactApplicationContext().removeActivityEventListener(this);
                    if (resultCode == Activity.RESULT_OK) {
                        if (isCrop) {
                            cropImageFile(activity, data.getData(), promise);
                        } else {
                            promise.resolve(data.getData().toString());
                        }
                    } else {
                        // A cancelled or failed pick resolves rather than rejects, so callers must
                        // treat an empty string as no selection.
                        promise.resolve("");
                    }
                }
            }

            @Override
            public void onNewIntent(Intent intent) {

            }
        };

        // The listener is added before the activity starts, so no result can arrive before it is
        // listening.
        getReactApplicationContext().addActivityEventListener(listener);
        // startActivityForResult is posted to the main handler rather than called from the bridge
        // thread this method runs on.
        HandlerProvider.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(intent, finalRequestCode);
            }
        });
    }

    /**
     * Needs both camera and write storage access on Android 6.0 and above; the callback checks
     * each returned result and rejects with the code of the first denied permission before any
     * capture starts.
     */
    @ReactMethod
    public void takePhoto(final boolean isCrop, final Promise promise) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                takePhotoReal(isCrop, promise);
            } else {
                String permissions[] = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (requestPermissionsIfNeed(new Callback() {
                    @Override
                    public void invoke(Object... args) {
                        String[] permissions = (String[]) args[0];
                        int[] grantResults = (int[]) args[1];
                        // The loop is bounded by both array lengths; -1 is
                        // PackageManager.PERMISSION_DENIED, so only an explicit denial rejects.
                        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                            if (Manifest.permission.CAMERA.equals(permissions[i])) {
                                if (grantResults[i] == -1) {
                                    promise.reject(ERROR_NO_CAMERA_PERMISSION, "没有相机权限");
                                    return;
                                }
                            } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                                if (grantResults[i] == -1) {
                                    promise.reject(ERROR_NO_EXTERNAL_STORAGE_PERMISSION, "没有外部存储权限");
                                    return;
                                }
                            }
                        }
                        // Reached only when neither permission was reported as denied.
                        takePhotoReal(isCrop, promise);
                    }
                }, permissions)) {
                    takePhotoReal(isCrop, promise);
                }
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "invalid activity", e);
            promise.reject(ERROR_INVALID_ACTIVITY, "invalid activity");
        }
    }

    /**
     * Launches the camera with an output target in the public pictures folder, so the photo is
     * written to that file instead of being returned in the result intent.
     */
    private void takePhotoReal(boolean isCrop, Promise promise) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject(ERROR_INVALID_ACTIVITY, "not attached activity");
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file is created up front, and the listener reuses its path; it reports this file
        // rather than anything from the result intent.
        File file = createNewFile();
        Uri uri;
        if (Build.VERSION.SDK_INT > 23) {//7.0及以上
            uri = FileProvider.getUriForFile(getReactApplicationContext(), activity.getPackageName() + ".provider", file);
            //FileProvide是一个特殊的contentprovide,用来做存储数据的共享
            //Authorities：这个标识用于确定是哪个FileProvide生成的Uri，需要和我们在AndroidManifest.xml中里面申明的是一致的。
        } else {
            uri = Uri.fromFile(file);
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri); //设置输出
        if (intent.resolveActivity(getReactApplicationContext().getPackageManager()) == null) {//判断是否有可处理该intent的应用
            promise.reject(ERROR_NO_MATCHED_ACTIVITY, "intent cannot be resolved");
            return;
        }

        final int finalRequestCode = ActivityRequestCodeUtil.generateJsRequestCode();

        ActivityEventListener listener = new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity resultActivity, int requestCode, int resultCode, Intent data) {
                if (requestCode == finalRequestCode) {
                    getReactApplicationContext().removeActivityEventListener(this);

                    if (resultCode == Activity.RESULT_OK) {
                        if (isCrop) {
                            // The crop step gets the same URI the camera wrote to; the cropped
                            // result goes to a separate new file.
                            cropImageFile(activity, uri, promise);
                        } else {
                            Uri newUri = Uri.fromFile(file);
                            // The media scanner broadcast registers the new photo so it shows in
                            // the media store.
                            getReactApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));
                            promise.resolve(newUri.toString());
                        }
                    } else {
                        promise.resolve("");
                    }
                }
            }

            @Override
            public void onNewIntent(Intent intent) {

            }
        };

        getReactApplicationContext().addActivityEventListener(listener);
        HandlerProvider.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(intent, finalRequestCode);
            }
        });
    }

    private void cropImageFile(Activity activity, Uri fromUri, Promise promise) {
        final File file = createNewFile();
        Intent intent = new Intent("com.android.camera.action.CROP"); //跳转系统裁切界面
        intent.setDataAndType(fromUri, "image/*"); // fromUri是已经选择的图片Uri【图片格式】
        intent.putExtra("crop", "true");
        // HUAWEI devices get a different aspect pair from the 1:1 ratio used on other devices.
        if(Build.MANUFACTURER.contains("HUAWEI")) { //华为特殊处理
            intent.putExtra("aspectX", 9998);
            intent.putExtra("aspectY", 9999);
        }else{
            intent.putExtra("aspectX", 1); //裁剪框比例 1/1   宽、高
            intent.putExtra("aspectY", 1);
        }
        // Cropped output is requested at 200 by 200 pixels, scaled to fit.
        intent.putExtra("outputX", 200);//裁切后的图片大小
        intent.putExtra("outputY", 200);
        intent.putExtra("scale", true);
        intent.putExtra("circleCrop", false); //设置是否裁剪为圆形头像
        Uri uri;//由于 Android 7.0 以上系统需要对 URI 进行额外处理
        if (Build.VERSION.SDK_INT > 23) {
            uri = FileProvider.getUriForFile(getReactApplicationContext(), activity.getPackageName() + ".provider", file);//通过FileProvider获取uri
            // On API 24 and above the output is a content URI, so the crop app needs explicit read
            // and write grants.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Every activity that can handle the crop intent is granted access to both the source
            // and the output URI, since it is not known which one will run; MATCH_ALL includes
            // activities not marked as default.
            List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);//查询所有能处理intent的app
            if (resInfoList != null) {
                for (ResolveInfo resolveInfo : resInfoList) {
                    if(resolveInfo != null && resolveInfo.activityInfo != null
                            && !TextUtils.isEmpty(resolveInfo.activityInfo.packageName)) {
                        try {
                            activity.grantUriPermission(resolveInfo.activityInfo.packageName,fromUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION| Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            activity.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION| Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (Exception e) {
                            promise.reject(ERROR_NO_EXTERNAL_STORAGE_PERMISSION, "没有外部存储权限");
                            Log.u(TAG, e.toString());
                            return;
                        }
                    }
                }
            }
        } else {
            uri = Uri.fromFile(file);
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri); //输出图片
        intent.putExtra("return-data", false); //设置是否在 Intent 中返回剪切后 Bitmap 对象，不建议返回数据。
        intent.putExtra("noFaceDetection", true);//这个属性表示是否去除人脸，true为去除。默认是false，也就是有人脸识别
        // This check runs after the grants, so a device with no crop handler still rejects here.
        if (intent.resolveActivity(getReactApplicationContext().getPackageManager()) == null) {
            promise.reject(ERROR_NO_MATCHED_ACTIVITY, "intent cannot be resolved");
            return;
        }

        final int finalRequestCodeCrop = ActivityRequestCodeUtil.generateJsRequestCode();
        ActivityEventListener listener = new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                // Follows the same one-shot pattern as the picker: only this crop's code is
                // handled, and the listener removes itself.
                if (requestCode == finalRequestCodeCrop) {
                    getReactApplicationContext().removeActivityEventListener(this);

                    if (resultCode == Activity.RESULT_OK) {
                        Uri newUri = Uri.fromFile(file);
                        getReactApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));
                        promise.resolve(newUri.toString());
                    } else {
                        promise.resolve("");
                    }
                }
            }

            @Override
            public void onNewIntent(Intent intent) {

            }
        };

        getReactApplicationContext().addActivityEventListener(listener);
        HandlerProvider.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(intent, finalRequestCodeCrop);//启动系统裁切，带有result返回
            }
        });
    }

    /**
     * 截取系统屏幕
     *
     * @param saveMode 保存模式
     */
    @ReactMethod
    public void screenshot(final int saveMode, final Promise promise) {
        // The whole capture, including the activity check, runs on the main thread; the save mode
        // is mapped to a save position, and the ScreenCaptureCallBack settles the promise.
        HandlerProvider.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (getCurrentActivity() != null) {
                    ScreenCaptureCallBack screenCaptureCallBack = new ScreenCaptureCallBack(promise);
                    ScreenShotUtils.takePhoneScreenShot(getCurrentActivity(), ScreenCaptureUtils.castSaveModeToSavePosition(saveMode), null, screenCaptureCallBack);
                } else {
                    promise.reject(ERROR_INVALID_ACTIVITY, "current activity is null");
                }
            }
        });

    }

    /**
     * 截取View
     *
     * @param viewTag  view标识
     * @param saveMode 保存模式
     */
    @ReactMethod
    public void viewScreenshot(final int viewTag, final int saveMode, final Promise promise) {
        // Checked before the view lookup, because the fallback path reads the current activity's
        // window.
        if (getCurrentActivity() == null) {
            promise.reject(ERROR_INVALID_ACTIVITY, "current activity is null");
            return;
        }
        // On success the native view itself is captured; if the view can't be resolved,
        // onException falls back to cutting the view's layout area out of the whole window.
        UIManagerAdapter.resolveViewUI(getReactApplicationContext(), viewTag, new UIManagerAdapter.ResolveViewListener() {
            @Override
            public void onResolveView(View view) {
                ScreenCaptureCallBack screenCaptureCallBack = new ScreenCaptureCallBack(promise);
                ScreenShotTools.SavePosition savePosition = ScreenCaptureUtils.castSaveModeToSavePosition(saveMode);
                ScreenShotUtils.takeViewScreenShot(view, null, savePosition, null, screenCaptureCallBack);
            }

            @Override
            public void onException(IllegalViewOperationException exception) {
                // The decor view covers the whole window, so the rectangle built below selects the
                // area of the requested view.
                View decorView = getReactApplicationContext().getCurrentActivity().getWindow().getDecorView();
                RectF rectF = null;
                // RN30 projects keep layout in a CSSNode and other projects in a ReactShadowNode;
                // both supply the same layout x, y, width and height.
                if (RNVersion.get(getReactApplicationContext().getProjectId()) == RNVersion.Version.RN30) {
                    CSSNode shadowNode = UIManagerAdapter.resolve30ShadowNode(getReactApplicationContext(), viewTag);
                    if (shadowNode == null) {
                        promise.reject("108", String.format("cant find view with tag:%s", viewTag));
                        return;
                    }

                    // RectF takes left, top, right, bottom, so right and bottom add width and
                    // height; a node at x 10, y 20, 100 wide and 50 high gives (10, 20, 110, 70).
                    rectF = new RectF(
                            shadowNode.getLayoutX(),
                            shadowNode.getLayoutY(),
                            shadowNode.getLayoutX() + shadowNode.getLayoutWidth(),
                            shadowNode.getLayoutY() + shadowNode.getLayoutHeight()
                    );
                } else {
                    ReactShadowNode shadowNode = UIManagerAdapter.resolveShadowNode(getReactApplicationContext(), viewTag);
                    if (shadowNode == null) {
                        promise.reject("108", String.format("cant find view with tag:%s", viewTag));
                        return;
                    }

                    rectF = new RectF(
                            shadowNode.getLayoutX(),
                            shadowNode.getLayoutY(),
                            shadowNode.getLayoutX() + shadowNode.getLayoutWidth(),
                            shadowNode.getLayoutY() + shadowNode.getLayoutHeight()
                    );
                }

                ScreenCaptureCallBack screenCaptureCallBack = new ScreenCaptureCallBack(promise);
                ScreenShotTools.SavePosition savePosition = ScreenCaptureUtils.castSaveModeToSavePosition(saveMode);
                ScreenShotUtils.takeViewScreenShot(decorView, rectF, savePosition, null, screenCaptureCallBack);
            }
        });
    }

    /**
     * 截取webView
     *
     * @param viewTag     view 标识
     * @param fullContent 是否截取完整内容
     * @param saveMode    保存模式
     */
    @ReactMethod
    public void webViewScreenshot(int viewTag, boolean fullContent, int saveMode, Promise promise) {
        // The tag names a parent node whose first child is expected to be the web view; the
        // child's view class name and tag are read from the shadow tree.
        if (getCurrentActivity() != null) {
            String classPath;
            int childTag;
            // Any failure while walking the tree, such as a missing node or child, is caught and
            // rejected with code 108.
            try {
                if (RNVersion.get(getReactApplicationContext().getProjectId()) == RNVersion.Version.RN30) {
                    com.facebook.rn30.react.uimanager.ReactShadowNode shadowNode = UIManagerAdapter.resolve30ShadowNode(getReactApplicationContext(), viewTag);
                    com.facebook.rn30.react.uimanager.ReactShadowNode child = shadowNode.getChildAt(0);
                    classPath = child.getViewClass();
                    childTag = child.getReactTag();
                } else {
                    ReactShadowNode shadowNode = UIManagerAdapter.resolveShadowNode(getReactApplicationContext(), viewTag);
                    ReactShadowNode child = shadowNode.getChildAt(0);
                    classPath = child.getViewClass();
                    childTag = child.getReactTag();
                }
            } catch (Exception e) {
                promise.reject("108", String.format("cant find webview parentNode with tag:%s", viewTag));
                return;
            }

            // Only the two listed web view class names are accepted; any other child class rejects
            // with 113.
            if (!"RCTWebView".equals(classPath) && !"RNXWebView".equals(classPath)) {
                promise.reject("113", String.format("view with tag:%s is not webview", viewTag));
            } else {
                View view = null;
                try {
                    // The native view is looked up by the child's tag, not by viewTag, and is then
                    // cast to WebView for capture.
                    view = UIManagerAdapter.resolveView(getReactApplicationContext(), childTag);
                } catch (Exception e) {
                    promise.reject("108", String.format("view with tag:%s is not webview", viewTag));
                    return;
                }
                ScreenShotTools.SavePosition savePosition = ScreenCaptureUtils.castSaveModeToSavePosition(saveMode);
                ScreenShotUtils.takeWebViewScreenShot((WebView) view, fullContent, savePosition, null, new ScreenCaptureCallBack(promise));
            }
        } else {
            promise.reject(ERROR_INVALID_ACTIVITY, "current activity is null");
        }
    }

    /**
     * 截取scrollView
     *
     * @param viewTag     view 标识
     * @param fullContent 是否截取整个容器内容
     * @param saveMode    保存模式
     */
    @ReactMethod
    public void scrollViewScreenshot(final int viewTag, final boolean fullContent, final int saveMode, final Promise promise) {
        // Rejects before the view lookup if no activity is attached.
        if (getReactApplicationContext().getCurrentActivity() == null) {
            promise.reject(ERROR_INVALID_ACTIVITY, "current activity is null");
            return;
        }

        UIManagerAdapter.resolveViewUI(getReactApplicationContext(), viewTag, new UIManagerAdapter.ResolveViewListener() {
            @Override
            public void onResolveView(View view) {
                // Only a ScrollView instance is captured; fullContent chooses between the whole
                // scrollable content and what is on screen.
                if (view instanceof ScrollView) {
                    ScreenShotTools.SavePosition savePosition = ScreenCaptureUtils.castSaveModeToSavePosition(saveMode);
                    ScreenShotUtils.takeScrollViewScreenShot((ScrollView) view, fullContent, savePosition, null, new ScreenCaptureCallBack(promise));
                } else {
                    promise.reject("113", String.format("view with tag:%s is not scrollview", viewTag));
                }
            }

            @Override
            public void onException(IllegalViewOperationException exception) {
                promise.reject("108", String.format("cant find view with tag:%s", viewTag));
            }
        });
    }


    /**
     * Returns a .jpg in the public pictures folder named from a random UUID, trying further names
     * when one already exists.
     */
    private File createNewFile() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = null;
        dir.mkdirs();
        try {
            String uuid = UUID.randomUUID().toString();
            int times = 0;
            // Names run uuid.jpg, then uuid1.jpg through uuid4.jpg; ++times ends the loop after
            // the fifth name whether or not that one exists.
            do {
                String nextName;
                if (times == 0) {
                    nextName = uuid + ".jpg";
                } else {
                    nextName = uuid + times + ".jpg";
                }

                imageFile = new File(dir, nextName);
            } while (imageFile.exists() && ++times < MAX_CREATE_TIMES);
            // On IOException the error is logged and the File is still returned with its path.
            imageFile.createNewFile();
        } catch (IOException ioEx) {
            Log.e(TAG, "create new file exception", ioEx);
        }

        return imageFile;
    }

    /**
     * Before Android 6.0 declared permissions are granted at install time, so the check returns
     * true without asking.
     */
    private boolean hasPermission(String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return getReactApplicationContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true when every non-null permission is already granted, so the caller acts at once;
     * otherwise it asks only for the missing ones, stores the callback under the current code and
     * returns false, leaving the callback to act later.
     */
    private boolean requestPermissionsIfNeed(Callback callback, String... permissions) throws IllegalStateException {
        List<String> notGranted = new ArrayList<>();
        for (String permission : permissions) {
            if (permission != null && getReactApplicationContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                notGranted.add(permission);
            }
        }
        if (notGranted.isEmpty()) {
            return true;
        }

        //请求权限
        PermissionAwareActivity permissionAwareActivity = getPermissionAwareActivity();
        // The callback is stored before the request is made, because the result handler looks it
        // up by this code.
        mPermissionCallbacks.put(mPermissionRequestCode, callback);
        permissionAwareActivity.requestPermissions(notGranted.toArray(new String[notGranted.size()]), mPermissionRequestCode, this);

        // Incremented after the request so the next request gets a new key.
        mPermissionRequestCode++;
        return false;
    }
    /**
     * Throws IllegalStateException when there is no activity or the activity cannot request
     * permissions; callers catch it and reject with the invalid-activity code.
     */
    private PermissionAwareActivity getPermissionAwareActivity() {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            throw new IllegalStateException(
                    "Tried to use permissions API while not attached to an Activity.");
        } else if (!(activity instanceof PermissionAwareActivity)) {
            throw new IllegalStateException(
                    "Tried to use permissions API but the host Activity doesn't" +
                            " implement PermissionAwareActivity.");
        }
        return (PermissionAwareActivity) activity;
    }

    /**
     * Runs the callback stored for requestCode with the permission names and grant results, then
     * drops it; returning true once none remain tells the activity this listener can be removed.
     */
    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mPermissionCallbacks.get(requestCode).invoke(permissions, grantResults);
        mPermissionCallbacks.remove(requestCode);
        return mPermissionCallbacks.size() == 0;
    }
    /**
     * JavaScript reaches this module under the name RNXImageManager.
     */
    @Override
    public String getName() {
        return "RNXImageManager";
    }
}
