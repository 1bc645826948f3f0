/*
 * A React Native bridge module that lets JavaScript check and open the app's notification settings
 * and post, update and cancel Android notifications. The constructor builds one NotificationCompat
 * builder that every show and progress call mutates and re-posts, so a title and text set by
 * showNotification stay on later progress updates, and a progress bar set by an update stays on
 * later shows. Each JavaScript id string is parsed to an int notification id, and promises resolve
 * "succ" or reject on an empty or non-numeric id.
 */
package com.obdetro.react.modules.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;

/**
 * 1. 检验是否有推送权限(checkNotificationPermission)
 * 2. 跳转到通知栏设置页面(gotoNotificationSettingPage)
 * 3. 显示通知栏(showNotification)
 * 4. 更新通知栏进度(updateNotificationProgress)
 * 5. 关闭通知栏(closeNotification)
 * 6. 关闭所有通知栏(closeAllNotification)
 */
public class NotificationModule extends ReactContextBaseJavaModule {
    private static final String TAG = "NotificationModule";
    /**
     * The same id is used both to register the channel and to build notifications, so the two must
     * stay equal or posts on API 26+ land on an unregistered channel.
     */
    private static final String CHANNEL_ID = "rnx_notification";
    private NotificationManager mNotificationManager;
    /**
     * Shared by showNotification and updateNotificationProgress; each call changes only some
     * fields before building, so the other fields keep whatever the earlier calls set.
     */
    NotificationCompat.Builder mNotificationBuilder;

    public NotificationModule(ReactApplicationContext reactContext) {
        super(reactContext);

        mNotificationManager = (NotificationManager)getReactApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; IMPORTANCE_LOW shows notifications without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getReactApplicationContext().getString(com.garronix.rnx_adr.R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
        mNotificationBuilder = new NotificationCompat.Builder(getReactApplicationContext(), CHANNEL_ID);

        // API 21 and above gets the alpha launcher icon plus an accent color, and older versions
        // get the plain launcher icon; both are looked up by name in the host app's package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int notificationIcon = getReactApplicationContext().getResources().
                    getIdentifier("ic_launcher_alpha", "mipmap", ApplicationUtil.getApplication().getPackageName());
            mNotificationBuilder.setSmallIcon(notificationIcon)
                    .setColor(Color.argb(0xff, 0xee, 0x5f, 0x2a));
            Log.d(TAG, "The android api verison is larger than 6.0 and use the alpha icon");
        } else {
            int notificationIcon = getReactApplicationContext().getResources().
                    getIdentifier("ic_launcher", "mipmap", ApplicationUtil.getApplication().getPackageName());
            mNotificationBuilder.setSmallIcon(notificationIcon);
            Log.d(TAG, "The android api verison is lower than 6.0 and use the default icon");
        }
    }

    @Override
    public String getName() {
        // JavaScript reaches the module under this name through NativeModules.
        return "NotificationModule";
    }

    /**
     * 检查推送权限
     *
     * @param promise 获取权限结果
     */
    @ReactMethod
    public void checkNotificationPermission(Promise promise) {
        // Reports the app-wide enabled switch and resolves with a plain boolean.
        boolean isOpened = NotificationManagerCompat.from(getReactApplicationContext()).areNotificationsEnabled();
        promise.resolve(isOpened);
    }

    /**
     * 跳转到通知栏设置页面
     */
    @ReactMethod
    public void gotoNotificationSettingPage() {
        ReactApplicationContext context = getReactApplicationContext();
        Intent intent = new Intent();
        // API 26+ passes the package in the documented extra; API 21 to 25 passes package and uid
        // under the keys that those settings screens read; older versions fall back to the app
        // details page.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        }
        // The intent is started from the application context rather than an Activity, which
        // Android allows only with FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 显示通知栏
     * @param notificationId 通知Id
     * @param title 标题
     * @param text 内容
     */
    @ReactMethod
    public void showNotification(String notificationId, String title, String text, Promise promise) {
        // Empty title or text strings are accepted and only null is rejected, while the id must be
        // non-empty.
        if (TextUtils.isEmpty(notificationId) || title == null || text == null) {
            promise.reject("The params cannot be null!!");
            Log.e(TAG, "The notification notificationid、title or text is null");
            return;
        }
        // Applied before the id is parsed, so a call rejected for a non-numeric id still leaves
        // the new title and text on the shared builder.
        mNotificationBuilder.setContentTitle(title).setContentText(text);
        // Integer.valueOf throws NumberFormatException for a non-numeric id, which rejects the
        // promise; only digits within int range are accepted.
        try {
            // A signed string such as "-7" also parses, posting under id -7.
            mNotificationManager.notify(Integer.valueOf(notificationId), mNotificationBuilder.build());
        } catch (NumberFormatException e) {
            promise.reject("The notificationId must be a number!!");
            Log.e(TAG, "The notificationId is not a number");
            return;
        }
        promise.resolve("succ");
        Log.d(TAG, "title: " + title + " text: " + text);
    }

    /**
     * 更新进度
     * @param notificationId 通知Id
     * @param progress 进度(0-100)
     */
    @ReactMethod
    public void updateNotificationProgress(String notificationId, int progress, Promise promise) {
        if (TextUtils.isEmpty(notificationId)) {
            promise.reject("The params cannot be null!!");
            Log.e(TAG, "The notificationId is null");
            return;
        }
        // The maximum is fixed at 100 and progress is not clamped; for example progress 50 shows a
        // half-filled bar with content info "50%".
        mNotificationBuilder.setProgress(100, progress, false)
                .setContentInfo(progress+"%");
        // Reusing the id of an existing notification replaces it in place rather than adding a new
        // one.
        try {
            mNotificationManager.notify(Integer.valueOf(notificationId), mNotificationBuilder.build());
        } catch (NumberFormatException e) {
            promise.reject("The notificationId must be a number!!");
            Log.e(TAG, "The notificationId is not a number");
            return;
        }
        promise.resolve("succ");
    }

    /**
     * 关闭通知栏
     * @param notificationId 关闭通知Id
     */
    @ReactMethod
    public void closeNotification(String notificationId, Promise promise) {
        // The id rules match showNotification, so the same string that posted a notification
        // cancels it.
        if (TextUtils.isEmpty(notificationId)) {
            promise.reject("The params cannot be null!!");
            Log.e(TAG, "The notificationId is null");
            return;
        }
        // Cancelling an id that is not showing has no effect.
        try {
            mNotificationManager.cancel(Integer.valueOf(notificationId));
        } catch (NumberFormatException e) {
            promise.reject("The notificationId must be a number!!");
            Log.e(TAG, "The notificationId is not a number");
            return;
        }
        promise.resolve("succ");
    }

    /**
     * 关闭所有通知栏
     */
    @ReactMethod
    public void closeAllNotification(Promise promise) {
        // cancelAll removes every notification this app has posted, including any not posted
        // through this module.
        mNotificationManager.cancelAll();
        promise.resolve("succ");
    }
}
