/*
 * Exposes device, app and window utilities to JavaScript as a React Native native module:
 * constants built in getConstants, callback and promise queries for identifiers, brightness,
 * volume, orientation and system properties, and actions such as installing an APK, deleting a
 * file or holding a wake lock. Brightness methods run on the UI thread against the current
 * Activity's window and reject when no Activity is attached. initialize registers two
 * application-level broadcast receivers that push "systemRouteUpdate" and "systemVolumeUpdate"
 * events to this project's JS side, and onCatalystInstanceDestroy unregisters them, so these two
 * calls bracket the receivers' lifetime. Switching to landscape hides the system bars and installs
 * a lifecycle listener that reapplies the flags on resume; switching back to portrait removes it.
 */
package com.obdetro.react.modules.sysutils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.AsyncActivityOperator;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.rn30.react.common.MapBuilder;
import com.obdetro.adapter.ArgumentsExt;
import com.obdetro.react.activity.RNXActivity;
import com.obdetro.react.init.RnxInitHelper;
import com.obdetro.react.utils.BitmapUtils;
import com.obdetro.react.utils.DimensionUtil;
import com.obdetro.react.utils.EventUtils;
import com.obdetro.react.utils.RomUtil;
import com.obdetro.react.utils.rom.MobileEnum;
import com.obdetro.tool.RNVersion;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.uelog.ServerTimeHolder;
import com.evsafen.sdk.utils.AppUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.DeviceInfoUtils;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.InstallUtil;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.errors.util.WiFiUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Android特有的工具类
 */
public class SysUtilsModule extends ReactContextBaseJavaModule {

    private static final String TAG = "SysUtilsModule";

    /**
     * Held as a ReactContext for the package name, SoundManager, WakeLockManager and URI-to-path
     * resolution.
     */
    private final ReactContext mContext;
    /**
     * Set once in the constructor; stays 0 (and the name stays null) if the package lookup throws,
     * and getConstants reports whatever was stored.
     */
    private int mVersionCode;
    private String mVersionName;
    /**
     * Created lazily on the first landscape switch and reused afterwards; added in
     * registerSystemUIRestorer and removed in showStatusBarNavbarActionBar.
     */
    private LifecycleEventListener restorer;
    /**
     * Non-null only while registered; both receiver fields are cleared after unregistering so
     * destruction never unregisters the same receiver twice.
     */
    private BroadcastReceiver mHeadSetReceiver;
    private BroadcastReceiver mVolumeReceiver;

    public SysUtilsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        try {
            // Flag 0 asks for no extra package details; versionCode and versionName are all that
            // is read.
            PackageInfo info = reactContext.getPackageManager().getPackageInfo(reactContext.getPackageName(), 0);
            if (info != null) {
                mVersionCode = info.versionCode;
                mVersionName = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void initialize() {
        // Receivers are registered here rather than in the constructor, so events only start
        // flowing once the module is initialized.
        registerHeadSetStateReceiver();
        registerVolumeChangedReceiver();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // The null check matters because unregisterReceiver throws IllegalArgumentException for a
        // receiver that is not registered.
        if (mHeadSetReceiver != null) {
            ApplicationUtil.getApplication().unregisterReceiver(mHeadSetReceiver);
            mHeadSetReceiver = null;
        }
        if (mVolumeReceiver != null) {
            ApplicationUtil.getApplication().unregisterReceiver(mVolumeReceiver);
            mVolumeReceiver = null;
        }
    }

    @Override
    public String getName() {
        // The name JavaScript uses to reach this module.
        return "RNXSysUtils";
    }

    @ReactMethod
    public void getDeviceId(Callback callback) {
        // The device id is passed to the JS callback as its single argument.
        callback.invoke(DeviceInfoUtils.getSyntheticDeviceID());
    }

    @ReactMethod
    public void getBSSID(Callback callback) {
        callback.invoke(WiFiUtils.getBSSID(ApplicationUtil.getContext()));
    }

    @Deprecated
    @ReactMethod
    public void playSoundEffect(String soundName) {
        SoundManager.getInstance(mContext).playRing();
    }

    /**
     * 获取屏幕亮度
     * 
     * @param promise
     */
    @SuppressWarnings("Deprecation")
    @ReactMethod
    public void getScreenBrightness(final Promise promise) {
        // Window attributes are read on the UI thread; the promise settles from there.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity currentAct = getCurrentActivity();
                if (currentAct == null) {
                    promise.reject(new Error("not attached activity"));
                    return;
                }
                WindowManager.LayoutParams lp = currentAct.getWindow().getAttributes();

                // BRIGHTNESS_OVERRIDE_NONE means the window does not override brightness, so the
                // system setting is reported; otherwise the 0..1 override is scaled to 0..255,
                // e.g. 0.5f gives 127 after truncating 127.5.
                if (lp.screenBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
                    // 系统默认
                    getSystemBrightness(promise);
                } else {
                    // adjust by own ( quick calc )
                    promise.resolve((int)(lp.screenBrightness * 255));
                }
            }
        });
    }

    /**
     * 安装apk
     * @param fileName
     * @param downDirName
     * @param promise
     */
    @ReactMethod
    public void installAPP(final String fileName, String downDirName, final Promise promise) {
        // A null or empty name is rejected before any file access.
        if (TextUtils.isEmpty(fileName)) {
            promise.reject("fileName cannot be null!!!");
            return;
        }
        // The APK is looked up by name inside the directory FileUtil resolves for downDirName.
        String path = FileUtil.getDirectory(getReactApplicationContext(), downDirName);
        final File file = new File(path, fileName);
        if (!file.exists()) {
            promise.reject("the file is not exists");
            return;
        }
        // The install runs whenever an Activity becomes available, which may be after this method
        // returns.
        getReactApplicationContext().getCurrentActivityAsync(new AsyncActivityOperator() {
            @Override
            public void operate(Activity currentActivity) {
                InstallUtil.install(currentActivity, file);
            }
        });
        // Resolves right after scheduling, so "succ" only means the file existed, not that
        // installation happened.
        promise.resolve("succ");
    }

    /**
     * 获取系统亮度
     * 
     * @param promise
     */
    private void getSystemBrightness(Promise promise) {
        // Manual mode resolves the stored system brightness value; automatic mode resolves -1 so
        // JS can tell there is no fixed level; a missing setting rejects.
        ContentResolver resolver = getReactApplicationContext().getContentResolver();
        try {
            if (Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                // 手动调节模式
                promise.resolve(Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
            } else {
                // 自动调节
                promise.resolve(-1);
            }
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "getScreenBrightness error", e);
            promise.reject(e);
        }
    }

    /**
     * 设置屏幕亮度
     * 
     * @param value
     * @param promise
     */
    @ReactMethod
    public void setScreenBrightness(final int value, final Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity currentAct = getCurrentActivity();
                if (currentAct == null) {
                    promise.reject(new Error("not attached activity"));
                    return;
                }
                WindowManager.LayoutParams lp = currentAct.getWindow().getAttributes();
                float oldBrightness = lp.screenBrightness;
                // Maps the 0..255 JS scale to the window's 0..1 float, e.g. 128 becomes about
                // 0.502.
                lp.screenBrightness = value / 255.0f;
                // The changed attributes take effect only after setAttributes; editing lp alone
                // does not update the window.
                currentAct.getWindow().setAttributes(lp);

                // Resolves the brightness before the change, not the new one: from system settings
                // if there was no override, else the old override scaled to 0..255.
                if (oldBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
                    getSystemBrightness(promise);
                } else {
                    promise.resolve((int) (oldBrightness * 255));
                }
            }
        });
    }

    /**
     * 复原屏幕亮度
     * 
     * @param promise
     */
    @ReactMethod
    public void recoverScreenBrightness(final Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity currentAct = getCurrentActivity();
                if (currentAct == null) {
                    promise.reject(new Error("not attached activity"));
                    return;
                }
                WindowManager.LayoutParams lp = currentAct.getWindow().getAttributes();
                // Clearing the override hands brightness control back to the system setting.
                lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                currentAct.getWindow().setAttributes(lp);
                promise.resolve(true);
            }
        });
    }

    /**
     * 杀进程
     */
    @ReactMethod
    public void killProcess() {
        AppUtils.quitApp(ApplicationUtil.getContext());
    }

    /**
     * 重启应用
     */
    @ReactMethod
    public void restartApp() {
        AppUtils.restartApp(getReactApplicationContext());
    }

    @ReactMethod
    public void getGId(final Callback callback) {
        // The gid arrives asynchronously; the JS callback is invoked from GidHelper's onResult.
        GidHelper.getInstance(getReactApplicationContext()).getGid(new GidHelper.Callback() {
            @Override
            public void onResult(String gid) {
                callback.invoke(gid);
            }
        });
    }

    @ReactMethod
    public void getServerTime(Callback callback) {
        // The server time is cast to double so it crosses the bridge as a JS number.
        callback.invoke((double) ServerTimeHolder.getServerTime());
    }

    @Override
    public Map<String, Object> getConstants() {
        // A fresh map is built on every call; it mixes environment values, build info and layout
        // insets.
        final Map<String, Object> constants = new HashMap<>();
        constants.put("pid", GlobalEnv.getPid());
        constants.put("vid", GlobalEnv.getVid());
        constants.put("versionName", mVersionName);
        constants.put("versionCode", mVersionCode);
        constants.put("deviceId", DeviceInfoUtils.getSyntheticDeviceID());
        constants.put("deviceType", android.os.Build.MODEL);
        constants.put("brand", android.os.Build.BRAND);
        constants.put("SCHEME", RnxInitHelper.scheme);
        constants.put("EXTRA", GlobalEnv.getEnvironments());

        constants.put("packageName", mContext.getPackageName());

        // UDID is only added when non-empty, so JS sees the key absent rather than empty.
        String udid = GlobalEnv.getEnvironment("UDID",null);
        if (!TextUtils.isEmpty(udid)) {
            constants.put("UDID", udid);
        }
        constants.put("projectId", getReactApplicationContext().getProjectId());
        // The status bar height comes from the platform "status_bar_height" dimen; an id of 0
        // means not found and the height stays 0.
        int statusBarResId = getReactApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if(statusBarResId > 0) {
            statusBarHeight = getReactApplicationContext().getResources().getDimensionPixelSize(statusBarResId);
        }
        // Under RN 0.63 every inset is 0; otherwise the top inset is the status bar height
        // converted to dp by DimensionUtil.
        if (RNVersion.isRN63(mContext)) {
            //增加视图根据安全区域边距的属性
            constants.put("windowSafeEdgeInsets", MapBuilder.of("left", 0, "top", 0, "right", 0, "bottom", 0));
        } else {
            constants.put("windowSafeEdgeInsets", MapBuilder.of("left", 0, "top", DimensionUtil.px2dp(statusBarHeight,getReactApplicationContext()), "right", 0, "bottom", 0));
        }
        //增加UI版本信息
        MobileEnum mobile = RomUtil.getBrand();
        // Null when RomUtil cannot identify the device brand.
        constants.put("ui_version", (mobile != null) ? RomUtil.getUIVersion(mobile.getName()) : null);
        constants.put("xEnvVersion",2);
        return constants;
    }

    @ReactMethod
    public void deleteFile(String uri, Promise promise) {
        // The URI string is resolved to a filesystem path before deletion.
        String path = BitmapUtils.getRealFilePathFromUri(mContext, Uri.parse(uri));
        File file = new File(path);
        // A missing file counts as success; delete is only tried on regular files, so an existing
        // directory or a failed delete rejects.
        if (!file.exists() || (file.isFile() && file.delete())) {
            promise.resolve(true);
        } else {
            promise.reject("删除文件失败");
        }
    }

    @ReactMethod
    public void getVolume(Promise promise) {
        AudioManager audioManager = (AudioManager) ApplicationUtil.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Resolves current music volume as a fraction of its maximum, e.g. 7 of 15 gives about
        // 0.467.
        promise.resolve(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 1.0f / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    @ReactMethod
    public void setVolume(double percent) {
        AudioManager audioManager = (AudioManager) ApplicationUtil.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // percent is a 0..1 fraction multiplied by the maximum and truncated, e.g. 0.5 with max 15
        // sets 7; flags 0 request no volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * percent), 0);
    }

    /**
     * 获取当前屏幕方向
     * @param promise
     */
    @ReactMethod
    public void getOrientation(Promise promise) {
        Activity currentActivity = getReactApplicationContext().getCurrentActivity();
        if (currentActivity != null) {
            // Resolves the requested orientation constant, which is SCREEN_ORIENTATION_UNSPECIFIED
            // (-1) if nothing was requested.
            promise.resolve(currentActivity.getRequestedOrientation());
        } else {
            Log.d(TAG, "currentactivity is null");
            promise.reject("1", "app in background");
        }
    }

    @ReactMethod
    public void setOrientation(final int orientation, final Promise promise) {
        final Activity currentActivity = getReactApplicationContext().getCurrentActivity();
        if (currentActivity == null) {
            Log.d(TAG, "currentactivity is null");
            promise.reject("1", "app in background");
            return;
        }
        // This value is rejected with code "2" before any UI change.
        if (orientation == -10000) {
            promise.reject("2", String.format("dont support orientation:%s", orientation));
            return;
        }
        // Portrait, reverse portrait and unspecified restore the bars; the two landscapes hide
        // them; any other value is rejected and the orientation is left unchanged.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {// 竖屏
            // Bar visibility is changed on the main thread and the promise resolves only after
            // that work runs.
            HandlerProvider.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    showStatusBarNavbarActionBar();
                    promise.resolve(orientation);
                }
            });
        } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {// 横屏
            HandlerProvider.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    hideStatusBarNavBarActionBar();
                    promise.resolve(orientation);
                }
            });
        } else {
            Log.d(TAG, String.format("dont support orientation:%s", orientation));
            promise.reject("2", String.format("dont support orientation:%s", orientation));
            return;
        }

        // Reached only for the five accepted values.
        currentActivity.setRequestedOrientation(orientation);
    }

    private void showStatusBarNavbarActionBar() {
        Activity activity = getReactApplicationContext().getCurrentActivity();
        if (activity != null) {
            Window window = activity.getWindow();
            View decorView = window.getDecorView();
            if (activity instanceof RNXActivity) {
                // Restores the visibility flags RNXActivity recorded; for other activities only
                // the action bar is shown again.
                int originalSystemUiVisibility = ((RNXActivity) activity).getOriginalSystemUiVisibility();
                decorView.setSystemUiVisibility(originalSystemUiVisibility);
            }
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            // Removing the restorer stops resume from re-entering fullscreen once portrait is
            // back.
            getReactApplicationContext().removeLifecycleEventListener(restorer);
        }
    }


    private void hideStatusBarNavBarActionBar() {
        final Activity activity = getReactApplicationContext().getCurrentActivity();
        if (activity != null) {
            Window window = activity.getWindow();
            View decorView = window.getDecorView();
            // Lays content out under both bars and hides them; IMMERSIVE_STICKY lets a swipe
            // reveal the bars temporarily before they hide again.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            // The same flags are reapplied on each host resume, since a paused and resumed
            // Activity can come back with its bars showing.
            registerSystemUIRestorer(uiOptions);
        }
    }

    private void registerSystemUIRestorer(final int uiOptions) {
        // One listener instance is reused, capturing the uiOptions of the first call;
        // hideStatusBarNavBarActionBar always passes the same flag set.
        if (restorer == null) {
            restorer = new LifecycleEventListener() {
                @Override
                public void onHostResume() {
                    Activity currentActivity = getCurrentActivity();
                    currentActivity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
                }

                @Override
                public void onHostPause() {
                }

                @Override
                public void onHostDestroy() {
                }
            };
        }
        getReactApplicationContext().addLifecycleEventListener(restorer);
    }

    private void registerHeadSetStateReceiver() {
        // The receiver listens for both audio-becoming-noisy and headset plug broadcasts.
        final IntentFilter intentFilter = new IntentFilter();
        // 音频输出改变
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // 耳机插入拔出广播
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);

        BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Becoming noisy always reports route 1, the same value as an unplugged headset.
                if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    //此时正在拔出耳机，或插入耳机
                    int state = 1;
                    WritableMap args = Arguments.createMap();
                    args.putInt("route", state);
                    EventUtils.sendEventByProjectId(getReactApplicationContext(), getReactApplicationContext().getProjectId(), "systemRouteUpdate", args);
                } else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                    // The "state" extra maps 0 to route 1 and 1 to route 2; any other value,
                    // including the -1 default, still sends an event with an empty map.
                    int state = intent.getIntExtra("state", -1);
                    WritableMap args = Arguments.createMap();
                    if (state == 0) {
                        // "设备没有插入"
                        args.putInt("route", 1);
                    } else if (state == 1) {
                        // "耳机插入"
                        args.putInt("route", 2);
                    }
                    EventUtils.sendEventByProjectId(getReactApplicationContext(), getReactApplicationContext().getProjectId(), "systemRouteUpdate", args);
                }
            }
        };
        // The receiver is registered on the application, not the activity, so it keeps delivering
        // events after activities change. It is unregistered when the module is destroyed.
        mHeadSetReceiver = mReceiver;
        ApplicationUtil.getApplication().registerReceiver(mReceiver, intentFilter);
    }

    private void registerVolumeChangedReceiver() {
        // Volume changes arrive through this action with stream type and new level extras.
        final IntentFilter intentFilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                int newVolume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
                // Only music stream changes are forwarded, as a fraction of the maximum, e.g.
                // level 10 of 15 sends about 0.667, matching getVolume's scale.
                if (streamType == AudioManager.STREAM_MUSIC) {
                    AudioManager audioManager = (AudioManager) ApplicationUtil.getApplication().getSystemService(Context.AUDIO_SERVICE);
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    WritableMap args = Arguments.createMap();
                    args.putDouble("volume", newVolume * 1.0f/ maxVolume);
                    EventUtils.sendEventByProjectId(getReactApplicationContext(), getReactApplicationContext().getProjectId(), "systemVolumeUpdate", args);
                }
            }
        };
        mVolumeReceiver = mReceiver;
        ApplicationUtil.getApplication().registerReceiver(mReceiver, intentFilter);
    }

    @ReactMethod
    public void setIdleTimerDisabled(boolean disable, Promise promise) {
        if (disable) {
            // true acquires the WakeLockManager lock and false releases it; the promise resolves
            // "succ" either way.
            WakeLockManager.getInstance().acquire(mContext);
        } else {
            WakeLockManager.getInstance().release();
        }
        promise.resolve("succ");
    }

    @ReactMethod
    public void isIdleTimerDisabled(Promise promise){
        // Reports WakeLockManager's own acquired state, not this module's last request.
        promise.resolve(WakeLockManager.getInstance().isAcquire());
    }

    @ReactMethod
    public void getDeviceSN(Promise promise) {
        // Resolves the Build.SERIAL value as it stands on this device.
        promise.resolve(Build.SERIAL);
    }

    @ReactMethod
    public void getDeviceModel(Promise promise) {
        promise.resolve(Build.MODEL);
    }

    @ReactMethod
    public void getMacAddress(Promise promise) {
        // The MAC string comes straight from DeviceInfoUtils.
        promise.resolve(DeviceInfoUtils.getMacAddr());
    }

    @ReactMethod
    public void getProp(final String key, final String defaultValue, final Promise promise) {
        // The property read runs on a new thread per call, and the promise resolves from that
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // RomUtil's map is converted by ArgumentsExt into a bridge-writable map before
                // resolving.
                promise.resolve(ArgumentsExt.fromMap(RomUtil.getProp(key, defaultValue)));
            }
        }).start();
    }

    @ReactMethod
    public void getAllProp(final Promise promise) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same pattern as getProp, returning every property RomUtil collects.
                promise.resolve(ArgumentsExt.fromMap(RomUtil.getAllProps()));
            }
        }).start();
    }

}
