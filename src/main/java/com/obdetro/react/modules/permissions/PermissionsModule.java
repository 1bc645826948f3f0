/*
 * Exposes Android permission checks and requests, plus shortcuts to settings screens, as React
 * Native promise methods. Checks read the grant state directly. A camera grant on one device maker
 * at API 22 or 23 is also confirmed by actually opening the camera. From API 23, requests run on
 * the main thread: a callback keyed by a request code is stored in a SparseArray and the host
 * activity shows the system dialog. onRequestPermissionsResult then looks up that code, resolves
 * the promise with whether the first result was granted, and removes the entry.
 */
package com.obdetro.react.modules.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.obdetro.tool.RNVersion;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.Log;

import java.util.HashSet;

/**
 * 权限检查/申请
 */
public class PermissionsModule extends ReactContextBaseJavaModule implements PermissionListener {
    private static final String ERROR_INVALID_ACTIVITY = "E_INVALID_ACTIVITY";
    /**
     * Pending request callbacks keyed by request code; an entry is added before each dialog and
     * removed once its matching result arrives.
     */
    private final SparseArray<Callback> mCallbacks;

    /**
     * Static, so across all instances each permission name is logged at most once per process.
     */
    private static final HashSet<String> mCheckedPermissions = new HashSet();

    /**
     * Next request code, kept within 0..999 by wrapping after each request.
     */
    private int mRequestCode = 0;
    public PermissionsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mCallbacks = new SparseArray();
    }

    @Override
    public String getName() {
        // The JS-visible module name depends on this version check, so JS code must use the name
        // that matches the running version.
        if (RNVersion.isRN30(getReactApplicationContext())){
            return "PermissionsAndroid";
        }
        return "RNXPermissionsAndroid";
    }

    @ReactMethod
    public void checkPermission(String permission,Promise promise) {
        Log.e("test", "checkPermission: " + permission);
        boolean granted = checkPermission(permission);

        // A denied permission resolves false at once, without the camera probe.
        if (!granted) {
            promise.resolve(false);
            return;
        }
        // In the special camera case a grant alone is not enough; the probe's result is what
        // resolves the promise.
        if (meizuCamera6_0(permission)){
            boolean enable = checkCameraPermission();
            logPermissionCheck(permission,enable?PackageManager.PERMISSION_GRANTED:PackageManager.PERMISSION_DENIED);
            promise.resolve(enable);
        } else {

            onPermissionCheckFinish(permission, true);

            promise.resolve(true);
        }
    }

    /**
     * True only when all three hold: the permission is CAMERA, the SDK is 22 or 23, and the
     * manufacturer string matches case-insensitively. Any other permission, version or device
     * returns false.
     */
    private boolean meizuCamera6_0(String permission) {
        if (!Manifest.permission.CAMERA.equals(permission)){
            return false;
        }
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M && Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP_MR1){
            return false;
        }
        if ("Meizu".equalsIgnoreCase(Build.MANUFACTURER)){
            onPermissionCheckFinish(permission, true);
            return true;
        }
        return false;
    }

    /**
     * Probes real camera access by opening the default camera and writing back its own parameters.
     * Any exception gives false, and a null camera falls through to false. The finally block
     * always releases a camera that was opened, so it is not left locked.
     */
    private boolean checkCameraPermission() {
        Camera camera = null;
        try {
            camera = Camera.open();
            if (camera != null) {
                camera.setParameters(camera.getParameters());
                return true;
            }

        } catch (Exception e) {
            return false;
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
        return false;
    }

    @ReactMethod
    public void shouldShowRequestPermissionRationale(String permission, Promise promise) {
        // Runtime permissions start at API 23, so older versions never need a rationale.
        if (Build.VERSION.SDK_INT < 23) {
            promise.resolve(false);
            return;
        }

        try {
            PermissionAwareActivity activity = getPermissionAwareActivity();
            promise.resolve(activity.shouldShowRequestPermissionRationale(permission));
        } catch (IllegalStateException e) {
            promise.reject(ERROR_INVALID_ACTIVITY, e);
        }
    }

    @ReactMethod
    public void requestPermission(final String permission, final Promise promise) {
        Log.e("test", "requestPermission: " + permission);

        // An already granted permission resolves at once, using the same camera probe as
        // checkPermission, and never shows a dialog.
        if (checkPermission(permission)) {
            if (meizuCamera6_0(permission)){
                promise.resolve(checkCameraPermission());
            } else {

                onPermissionCheckFinish(permission, true);
                promise.resolve(true);
            }
            return;
        }

        // Below API 23 a missing permission cannot be requested at runtime, so it resolves false.
        if (Build.VERSION.SDK_INT < 23) {
            onPermissionCheckFinish(permission, false);
            promise.resolve(false);
            return;
        }

        // The activity's permission request is issued from a Runnable posted to the main handler.
        HandlerProvider.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    PermissionAwareActivity activity = getPermissionAwareActivity();

                    // Stored before the request so the result callback can find it. Both put and
                    // requestPermissions use the current mRequestCode, which only advances
                    // afterwards.
                    mCallbacks.put(mRequestCode, new Callback() {
                        @Override
                        public void invoke(Object... args) {
                            // A null result (empty grantResults) resolves false.
                            promise.resolve(args[0] != null && args[0].equals(PackageManager.PERMISSION_GRANTED));
                        }
                    });

                    activity.requestPermissions(new String[]{permission}, mRequestCode, PermissionsModule.this);
                    // Wraps after 999 back to 0: 999 becomes 1000, then 0.
                    mRequestCode++;
                    mRequestCode = mRequestCode%1000;
                } catch (IllegalStateException e) {
                    // getPermissionAwareActivity throws before put runs, so no callback is left
                    // registered for this request.
                    promise.reject(ERROR_INVALID_ACTIVITY, e);
                }
            }
        });
    }

    private boolean checkPermission(String permission) {
        Context ctx = getReactApplicationContext().getBaseContext();
        // Before API 23 checkSelfPermission is not available, so the check passes the process's
        // own pid and uid.
        if (Build.VERSION.SDK_INT < 23) {
            int res = ctx.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
            logPermissionCheck(permission,res);
            return (res == PackageManager.PERMISSION_GRANTED);
        }

        int res = ctx.checkSelfPermission(permission);
        logPermissionCheck(permission, res);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    @ReactMethod
    public void gotoAppDetailsPage(final Promise promise){
        HandlerProvider.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Activity activity = getCurrentActivity();
                if (activity == null){
                    promise.reject(ERROR_INVALID_ACTIVITY, "not attached activity");
                    return;
                }
                Intent intent = new Intent();
                // From API 23 this opens this app's own details page, where permissions can be
                // changed; older versions open the general settings screen.
                if (Build.VERSION.SDK_INT >= 23) {
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                } else {
                    intent.setAction("android.settings.SETTINGS");
                }
                // NEW_TASK, NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of
                // the back stack and the recents list.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                activity.startActivity(intent);
                promise.resolve(true);
            }
        });

    }

    @ReactMethod
    public void gotoWifiSettingPage(final Promise promise){
        HandlerProvider.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity activity = getCurrentActivity();
                    if (activity == null){
                        promise.reject(ERROR_INVALID_ACTIVITY, "not attached activity");
                        return;
                    }
                    Intent intent = new Intent();
                    intent.setAction("android.settings.WIFI_SETTINGS");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    activity.startActivity(intent);
                    promise.resolve(true);
                } catch (SecurityException exception){
                    promise.reject(exception);
                }
            }
        });

    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("test", "onRequestPermissionsResult: ");

        // Only the first permission and result are read, matching requestPermission's
        // single-permission arrays. An empty result array skips logging and passes null to the
        // callback.
        if (grantResults.length > 0) {
            onPermissionCheckFinish(permissions[0], grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }

        if (mCallbacks.get(requestCode) != null){
            mCallbacks.get(requestCode).invoke(
                    grantResults.length > 0 ? grantResults[0] : null);
            mCallbacks.remove(requestCode);
        }

        // React Native drops this listener when true is returned, which here happens once no
        // callbacks remain pending.
        return mCallbacks.size() == 0;
    }

    /**
     * Throws IllegalStateException rather than returning null; callers catch it and reject with
     * E_INVALID_ACTIVITY.
     */
    private PermissionAwareActivity getPermissionAwareActivity() {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            throw new IllegalStateException(
                    "Tried to use permissions API while not attached to an " + "Activity.");
        } else if (!(activity instanceof PermissionAwareActivity)) {
            throw new IllegalStateException(
                    "Tried to use permissions API but the host Activity doesn't"
                            + " implement PermissionAwareActivity.");
        }
        return (PermissionAwareActivity) activity;
    }

    /**
     * Logs only the first result seen for each permission name, so checking CAMERA twice writes
     * one line.
     */
    private void logPermissionCheck(String permission,int result){
        if (!mCheckedPermissions.contains(permission)){
            mCheckedPermissions.add(permission);
            Log.u("PermissionsModule",String.format("check permission:%s,result is:%s",permission,result));
        }
    }

    private void onPermissionCheckFinish(String permission, boolean result) {
        Log.e("test", "onPermissionCheckFinish: "+permission);
    }
}
