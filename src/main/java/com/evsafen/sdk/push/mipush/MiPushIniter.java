/*
 * Registers the app with Xiaomi push once storage permission is available, using production or
 * beta credentials depending on the global environment. On application create it registers a
 * notifier with the message center. It then defers the rest to an idle task, which registers at
 * once if storage permission is already granted. Otherwise it either listens for a permission
 * result requested elsewhere (the JS flow), or waits for the first activity whose simple name
 * starts with "ReactActivity" and then asks for storage permission, falling back to phone-state
 * permission if storage is refused. Every successful path ends in the same
 * MiPushClient.registerPush call.
 */
package com.evsafen.sdk.push.mipush;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.garronix.pushcenter.MessageCenter;
import com.garronix.pushcenter.Notifier;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.SdkInitHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.PermissionManager;
import com.evsafen.standardwormpex.application.OnApplicationCreate;
import com.evsafen.standardwormpex.initutils.QUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

public class MiPushIniter {

    public static final String TAG = "MiPushIniter";

    /**
     * Production credentials, read by getAppId and getAppKey only when GlobalEnv.isProduct() is
     * true. They have no initializer here, so they must be set before the idle task in init runs,
     * or registration receives null.
     */
    public static String sAppId;
    public static String sAppKey;

    /**
     * Beta credentials, returned whenever GlobalEnv.isProduct() is false.
     */
    public static String sAppIdBeta;
    public static String sAppKeyBeta;

    /**
     * Handle returned by MessageCenter for MiPushMessageReceiver.TYPE, assigned in init.
     */
    public static Notifier notifier;

    /**
     * Both getters check GlobalEnv on every call, so id and key match as long as the environment
     * does not change between the two calls.
     */
    public static String getAppId() {
        if (GlobalEnv.isProduct()) {
            return sAppId;
        }
        return sAppIdBeta;
    }

    public static String getAppKey() {
        if (GlobalEnv.isProduct()) {
            return sAppKey;
        }
        return sAppKeyBeta;
    }

    @OnApplicationCreate
    public static void init(final Application application) {
        // The notifier is assigned synchronously, before the deferred registration is even
        // scheduled.
        notifier = MessageCenter.getInstance().register(MiPushMessageReceiver.TYPE);
        // Registration is postponed to an idle callback tagged with TAG rather than done during
        // application creation.
        QUtil.shadowIdle(new Runnable() {
            @Override
            public void run() {
                Log.u(TAG, "registerMipush appId:" + getAppId());

                if (PermissionManager.getInstance().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                    MiPushClient.registerPush(application, getAppId(), getAppKey());
                } else {
                    // When sJSRequestPermission is false this class asks for permission itself.
                    // When it is true, this class only listens for a result from a request made
                    // elsewhere.
                    if (!SdkInitHelper.sJSRequestPermission) {
                        dealMIPushPermission(application);
                    } else {
                        ///JS申请权限的流程
                        PermissionManager.getInstance().addAlwaysPermissionListener(new PermissionManager.PermissionListener() {
                            @Override
                            public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                                if (permissions == null) {
                                    return false;
                                }
                                for (int i = 0; i < permissions.length; i++) {
                                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                            Log.i(TAG, "result: request mipush permission GRANTED");
                                            MiPushClient.registerPush(ApplicationUtil.getApplication(), getAppId(), getAppKey());
                                        }
                                        // Once storage is found, granted or not, returning true
                                        // marks the result as handled. Results without it return
                                        // false.
                                        return true;
                                    }
                                }
                                return false;
                            }
                        });
                    }

                }

            }
        }, TAG);

    }


    /**
     * 处理获取设备信息的权限。
     */
    public static void dealMIPushPermission(final Application application) {
        // Below API 23 runtime permissions do not exist, so this returns without registering.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        // The activity hook is installed only when neither storage nor phone state is granted. If
        // either one is granted, the else branch registers immediately.
        if (PermissionManager.getInstance().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED &&
                PermissionManager.getInstance().checkPermission(Manifest.permission.READ_PHONE_STATE,
                        android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    String name = activity.getClass().getSimpleName();
                    // Every activity is ignored until one whose simple name starts with
                    // "ReactActivity", e.g. ReactActivityMain, is created. That first match
                    // unregisters the callback, so each hook requests permission at most once.
                    if (!name.startsWith("ReactActivity")) {
                        return;
                    }
                    application.unregisterActivityLifecycleCallbacks(this);
                    reqeustPermission(1);
                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            });
        } else {
            Log.i(TAG, "mipush has permission " +
                    Manifest.permission.WRITE_EXTERNAL_STORAGE + " OR " +
                    Manifest.permission.READ_PHONE_STATE);
            MiPushClient.registerPush(application, getAppId(), getAppKey());
        }
    }

    /**
     * @param flag 1 表示请求的外部存储器权限
     *             2 表示请求的电话状态权限
     */
    private static void reqeustPermission(int flag) {
        // A flag of 1 maps to storage and 2 to phone state. Any other value leaves permission
        // null.
        String permission = null;
        if (flag == 1) {
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        } else if (flag == 2) {
            permission = Manifest.permission.READ_PHONE_STATE;
        }
        // The retry chain ends here: after both permissions are refused, flag 3 arrives, the error
        // is logged and nothing more is requested.
        if (permission == null) {
            Log.u("PERMISSION_ERROR", "REQUEST_MIPUSH_PERMISSION_NOT_GRANT");
            return;
        }
        final String permission2 = permission;
        // The request is posted to the main handler, so it runs on the main thread whatever thread
        // the caller is on.
        HandlerProvider.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "request mipush permission " + permission2);
                PermissionManager.getInstance().requestPermissions(new String[]{permission2}, 41393, new PermissionManager.PermissionListener() {
                    @Override
                    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                        // Only results carrying the request code sent above are handled. Results
                        // with any other code are left for other listeners.
                        if (requestCode != 41393) {
                            return false;
                        }
                        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            Log.i(TAG, "result: request mipush permission GRANTED");
                            MiPushClient.registerPush(ApplicationUtil.getApplication(), getAppId(), getAppKey());
                        } else {
                            Log.i(TAG, "result: request mipush permission NOT grant " + permission2);
                            // A refusal retries with the next flag. For example, a refused storage
                            // request (1) asks for phone state (2), and a refusal of that passes
                            // 3, which stops the chain.
                            reqeustPermission(flag + 1);
                        }

                        return true;
                    }
                });
            }
        });
    }


}
