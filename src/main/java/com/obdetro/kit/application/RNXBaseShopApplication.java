/*
 * Sets up the shop application. The constructor makes a main-thread Handler and turns on
 * DebugLogger, and onCreate turns on network logging in the main process. applicationOnCreate then
 * runs, in order: the debug button, audio levels, update polling, an observer that restarts the
 * app on a resource update, lifecycle hooks and the network manager. updateApp repeats every two
 * minutes, calling PackageUpdateManager init and a silent app-update check, and a returned APK
 * path goes to hookUpdate, which opens the system installer. Every started activity keeps the
 * screen on.
 */
package com.obdetro.kit.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.obdetro.debugbutton.DebugButtonManager;
import com.obdetro.kit.update.UpdateUtil;
import com.obdetro.react.devsupport.DeviceInfoActivity;
import com.obdetro.react.utils.ProcessUtils;
import com.obdetro.react.utils.ValueRunnable;
import com.obdetro.reswizard.core.PackageUpdateManager;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.ErrorReporter;
import com.evsafen.sdk.tracking.DebugLogger;
import com.evsafen.sdk.utils.AppRestarter;
import com.evsafen.sdk.utils.DeviceUtil;
import com.evsafen.sdk.utils.ShellUtils;
import com.evsafen.sdk.utils.LogUtil;

import java.io.File;
import java.util.TimerTask;

import okhttp3.log.NetworkLog;

public abstract class RNXBaseShopApplication extends RNXBaseApplication {
    private TimerTask timerTask;
    /**
     * Main-looper Handler that drives the two-minute updateApp loop; it is created in the
     * constructor so it exists before applicationOnCreate schedules the first run.
     */
    private Handler mHandler;

    public RNXBaseShopApplication(Application application, int pid, boolean isDebug, long vid, long gid, Intent intent) {
        super(application, pid, isDebug, vid, gid, intent);
        mHandler = new Handler(Looper.getMainLooper());
        // Turned on for every instance of this class without any environment check, unlike the
        // network logging in onCreate.
        DebugLogger.enabled = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Network logging is enabled only in the main process; other processes leave
        // NetworkLog.LOG as it was.
        if (ProcessUtils.isMainProcess(getApplication())) {
            NetworkLog.LOG = true;
        }
    }

    @Override
    public void applicationOnCreate() {
        super.applicationOnCreate();
        LogUtil.error("DeviceId", DeviceUtil.getDeviceId() + "");
        ErrorReporter.getInstance().init();
        initDebugButton();
        adjustAudio();
        updateApp();
        // The observer is registered after updateApp has already made its first
        // PackageUpdateManager init call.
        restartAppWhenResourceUpdated();
        // 应用生命周期的监听
        registerApplicationLifecycle();
        // 网络库初始化
        com.evsafen.sdk.network.NetworkManager.getInstance().init(getApplication().getApplicationContext());
    }


    protected void initDebugButton() {
        // The debug button is set up only when GlobalEnv.isProduct() is true; its entry opens
        // DeviceInfoActivity, and the trigger count is set to 5.
        if (GlobalEnv.isProduct()) {
            DebugButtonManager.getInstance().init(getApplication());
            DebugButtonManager.getInstance().addEntry("App调试信息", DeviceInfoActivity.class);
            DebugButtonManager.getInstance().setTriggerCount(5);
        }
    }

    private void updateApp() {

        // Scheduling comes before the work, so each run queues the next one 2 * 60 * 1000 = 120000
        // ms later, and the loop keeps going for as long as the process lives.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateApp();
            }
        }, 2 * 60 * 1000);

        // 资源更新模块初始化
        PackageUpdateManager.getInstance().init();
        // app更新模块
        UpdateUtil.checkUpdateSilent(GlobalEnv.getPid(), GlobalEnv.getVid(), new ValueRunnable<String>() {
            @Override
            public void run(String path) {
                // A null path launches nothing; any non-null path is handed to the installer as it
                // is.
                if (path != null) {
                    hookUpdate(path);
                }
            }
        });
    }


    /**
     * On a new thread, waits one second, then reports whether ShellUtils finds root, together with
     * the package name, under the key TestRoot; an interrupted wait is logged and the check still
     * runs.
     */
    private void checkRoot() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    LogUtil.info("RNXInit", "run: " + e.toString());
                }
                boolean isRoot = ShellUtils.isRoot();
                com.evsafen.sdk.report.Reporter.report("TestRoot",
                        "主应用isRoot:" + isRoot + ",packageName:" + getApplication().getPackageName());
            }
        }.start();
    }

    protected void restartAppWhenResourceUpdated() {
        PackageUpdateManager.getInstance().addObserver(new com.obdetro.reswizard.core.PackageUpdateObserver() {

            @Override
            public boolean onPackageUpdateImmediately(com.obdetro.reswizard.core.model.Package preffPackage,
                                                      com.obdetro.reswizard.core.model.Package updatePackage) {
                // Only the package whose id equals getMainProjectName() + "_android" restarts the
                // app; for example, a main project named shop matches shop_android. Every update
                // returns true whether or not it matched.
                if (preffPackage.packageId.equals(getMainProjectName() + "_android")) {
                    AppRestarter.restart(getApplication());
                }
                return true;
            }

            @Override
            public String getName() {
                return "RestartAppObserver";
            }
        });
    }

    /**
     * 调起系统安装界面安装apk
     *
     * @param apkPath apk文件路径
     */
    public void hookUpdate(String apkPath) {

        File file = new File(apkPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the Application
        // context rather than from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(intent);
    }


    private void adjustAudio() {
        AudioManager am = (AudioManager) getApplication()
                .getSystemService(Context.AUDIO_SERVICE);
        // 铃声模式设为正常
        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Production sets the music and ring streams to their maximum;
        // FLAG_REMOVE_SOUND_AND_VIBRATE keeps the volume change itself silent.
        if (GlobalEnv.isProduct()) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC,
                    am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            am.setStreamVolume(AudioManager.STREAM_RING,
                    am.getStreamMaxVolume(AudioManager.STREAM_RING),
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        } else { // 设置线下环境的音量小一些
            // Offline builds get 20% of the maximum, truncated by the int cast: a maximum of 15
            // gives (int) 3.0 = 3, and a maximum of 7 gives (int) 1.4 = 1.
            am.setStreamVolume(AudioManager.STREAM_MUSIC,
                    (int) (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.2),
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            am.setStreamVolume(AudioManager.STREAM_RING,
                    (int) (am.getStreamMaxVolume(AudioManager.STREAM_RING) * 0.2),
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    private void registerApplicationLifecycle() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Added on every start, so each activity, including one shown again after being
                // stopped, keeps the screen on while it is visible.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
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
    }

}
