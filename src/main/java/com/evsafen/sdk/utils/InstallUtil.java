package com.evsafen.sdk.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.tool.activitylaunch.ActivityLauncher;
import com.evsafen.standardwormpex.toast.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;

public class InstallUtil {

    private static final String TAG = "InstallUtil";

    /**
     * 安装流程
     *
     * 1，当前APP及系统是否是O及其以上，APP是否有安装权限
     * 2，发起授权Activity，同意授权
     * 3，使用FileProvider安装
     *
     * @param file
     */
    public static void install(final Activity activity, final File file) {
        // Posting to the main handler lets callers on any thread show the dialog and start
        // activities.
        HandlerProvider.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                //8.0之后需要在AndroidManifest中增加权限 <uses-permission name="android.permission.REQUEST_INSTALL_PACKAGES"/>
                if (null != activity && activity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // This route is used only when an Activity is present and both the app's
                    // targetSdkVersion and the device are at API 26 or above, because the
                    // permission dialog needs an Activity.
                    installUpOSystem(activity, file);
                } else {
                    // Without an Activity, the application context is used, which means
                    // FLAG_ACTIVITY_NEW_TASK is added later in installUpNSystem.
                    Context context = activity != null ? activity : ApplicationUtil.getContext();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        installUpNSystem(context, file);
                    } else {
                        installCommon(context, file);
                    }
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void installUpOSystem(final Activity activity, final File file) {
        if (null == activity) {
            return;
        }
        // Installs at once if permission is already granted. Otherwise it asks the user and only
        // retries after returning from the settings page.
        if (canRequestPackageInstalls(activity)) {
            installUpNSystem(activity, file);
        } else {
            Log.u(TAG, "jump to setting activity");
            new AlertDialog.Builder(activity)
                    .setTitle("升级提示")
                    .setMessage("APP需要升级安装，请到设置中开启“允许未知来源安装” 权限")
                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPackageInstalls(activity, new ActivityLauncher.Callback() {
                                @Override
                                public void onActivityResult(int resultCode, Intent data) {
                                    // The permission is checked again instead of trusting
                                    // resultCode, because the settings page does not report
                                    // whether access was granted.
                                    if (canRequestPackageInstalls(activity)) {
                                        installUpNSystem(activity, file);
                                    } else {
                                        ShadowToast.show(Toast.makeText(ApplicationUtil
                                                .getContext(), "授权失败", Toast.LENGTH_LONG));
                                    }
                                }
                            });
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    /**
     * Android 7.0及其以上通过FileProvider获取Uri安装apk
     *
     * @param context
     * @param file
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static void installUpNSystem(Context context, File file) {
        // authority为manifest中的package+.provider
        String authority = context.getPackageName() + ".provider";
        // The authority must match a FileProvider declared in the manifest as the package name
        // plus ".provider".
        Uri contentUri;
        try {
            // getUriForFile throws when the file lies outside the provider's configured paths or
            // the authority is unknown. That case shows a failure toast and stops.
            contentUri = FileProvider.getUriForFile(context, authority, file);
        } catch (Exception e) {
            ShadowToast.show(Toast.makeText(context, "安装失败", Toast.LENGTH_LONG));
            Log.u(TAG, authority + "\n" + ErrorStackUtil.getCrashStack(e));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        // Grants the installer read access to the content URI. setFlags replaces any flags set
        // earlier.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static void installCommon(Context context, File file) {
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void requestPackageInstalls(final Activity activity, final ActivityLauncher.Callback callback) {
        HandlerProvider.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // The "package:" URI opens this app's own entry on the unknown-sources settings
                // page rather than the whole list.
                Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                Intent intent = new Intent(getUnknownAppSources(), packageUri);
                ActivityLauncher activityLauncher = ActivityLauncher.init(activity);
                // ActivityLauncher passes the settings page result to the callback, which checks
                // the permission again.
                activityLauncher.startActivityForResult(intent, callback);
            }
        });
    }


    /**
     * Android 8.0及其以上APP是否有安装权限
     *
     * @param context
     * @return
     */
    private static boolean canRequestPackageInstalls(Context context) {
        // Before API 26 there is no per-app install permission, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageManager pm = context.getPackageManager();
            Method canRequestPackageInstalls = null;
            try {
                // Calls the method through reflection. Any reflection failure is logged and
                // treated as granted, so installation is still tried.
                canRequestPackageInstalls = PackageManager.class.getDeclaredMethod("canRequestPackageInstalls");
                return (boolean) canRequestPackageInstalls.invoke(pm);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                return true;
            }
        } else {
            Log.e(TAG, "Below API 26 cannot invoke!");
            return true;
        }
    }

    /**
     * 获取打开未知来源应用安装设置页的Action，
     * 取不到时使用"android.settings.MANAGE_UNKNOWN_APP_SOURCES"
     */
    private static String getUnknownAppSources() {
        // Reads the settings action constant through reflection and falls back to the literal
        // action string if the field cannot be read.
        try {
            String value = (String) Settings.class.getField("ACTION_MANAGE_UNKNOWN_APP_SOURCES").get(null);
            return value;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return "android.settings.MANAGE_UNKNOWN_APP_SOURCES";
        }
    }
}
