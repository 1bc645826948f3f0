/*
 * Application-start setup for the React Native host. `onCreate` checks its preconditions,
 * initializes the host managers, and loads native code. It instantiates every class provided under
 * `ProvideReactPackage`, wires logging, debugging and networking hooks, and starts background
 * monitors: a once-a-second hang counter and a periodic memory sampler. It then warms the main
 * project's JS engine on the main thread through `RxBus` events. It reads the static settings in
 * `RnxInitHelper`, so those must be filled before it runs.
 */
package com.obdetro.react.init;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;

import com.facebook.debug.RNXTeam;
import com.facebook.debug.debugoverlay.model.DebugOverlayTag;
import com.facebook.debug.holder.Printer;
import com.facebook.debug.holder.PrinterHolder;
import com.facebook.debug.tags.ReactDebugOverlayTags;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.adapter.ArgumentsExt;
import com.obdetro.debugbutton.DebugButton;
import com.obdetro.kit.EventConst;
import com.obdetro.kit.RNXCrashInfo;
import com.obdetro.kit.application.RNXBaseApplication;
import com.obdetro.react.activityfork.ActivityHolder;
import com.obdetro.react.devsupport.RNXDevSettingImpl;
import com.obdetro.react.devsupport.RNXDeveloperSettings;
import com.obdetro.react.devsupport.RNXLogReceiver;
import com.obdetro.react.modules.rnxbridgemodule.RnxBridgeManager;
import com.obdetro.react.modules.scheme.SchemeInternalInterceptor;
import com.obdetro.react.modules.screenshot.ScreenShotListenManager;
import com.obdetro.react.test.TestProvider;
import com.obdetro.react.v8executor.V8Engine;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.tool.ProjectIdHolder;
import com.obdetro.tool.RNNetworkingFilterManager;
import com.tencent.smtt.sdk.QbSdk;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.errors.util.AppUtils;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.rxbus.RxEvent;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.uelog.WmonitorUtils;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.JsonUtil;
import com.evsafen.sdk.utils.Log;
import com.evsafen.standardwormpex.annotation.ProvideHelper;
import com.evsafen.standardwormpex.application.OnApplicationCreate;
import com.evsafen.standardwormpex.initutils.QUtil;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static; this class is only reached through the application-create hook and its
 * own helpers.
 */
public class RnxAdrInitHelper {
    @OnApplicationCreate
    public static void onCreate(final Application application) {
        // Fails fast when the main project id was not set before application creation, because
        // engine warm-up and debug menus depend on it.
        if (TextUtils.isEmpty(RnxInitHelper.mainProjectId)) {
            throw new IllegalStateException("MAIN_PROJECT_ID is null");
        }

        // The cast to `RNXBaseApplication` further down (for `getSplashImageId`) depends on this
        // check.
        if (!(application instanceof RNXBaseApplication)) {
            throw new IllegalStateException("application is not RNXBaseApplication child");
        }
        // These three managers are initialized before any engine or package work below uses them.
        DebugButtonManager.getInstance().init();
        ActivityHolder.getInstance().init(application);
        ReactHostManager.getInstance().init(application);

        // The redirect config reads the config center, so it is built off the calling thread.
        QUtil.shadowRun(new Runnable() {
            @Override
            public void run() {
                /**
                 * 按配置重定向资源包项目
                 */
                ResWizard.getInstance().setReswizardRedirector(new ReswizardRedirectConfig());
            }
        }, "ReswizardRedirectConfig");


        QUtil.traceBegin("proscheLoadSo");
        // The trace begin/end pair brackets the native library load so its time shows up in
        // startup tracing.
        System.loadLibrary("porsche");
        QUtil.traceEnd();


        RNXCrashInfo.getInstance();
        RNXRootViewManager.getInstance().init(application);

        // Each provided class must be a `ReactPackage` with a public no-argument constructor. Any
        // failure aborts startup with the class error's stack in the message.
        List<Class> reactClass = ProvideHelper.getProvideClass(ProvideReactPackage.class);
        if (reactClass != null) {
            ReactPackage[] reactPackages = new ReactPackage[reactClass.size()];
            for (int i = 0; i < reactClass.size(); i++) {
                Class<?> clazz = reactClass.get(i);
                try {
                    reactPackages[i] = (ReactPackage) clazz.newInstance();
                } catch (Exception e) {
                    throw new IllegalArgumentException("@ProvideReactPackage:" + ErrorStackUtil.getCrashStack(e));
                }
            }
            // Packages are registered only when provider classes exist; a null list leaves the
            // manager's custom packages untouched.
            ReactHostManager.getInstance().setCustomReactPackages(reactPackages);
        }

        //上报应用前后台状态
        initBackgroundState();

        // 保存splash图片在打包资源中的id
        RnxInitHelper.splashImageId = ((RNXBaseApplication) application).getSplashImageId();

        //如果使用了V8，在后台线程监听codeCache更新
        if (RnxInitHelper.enableV8) {
            // The V8 flag is switched on synchronously, before the background code-cache observer
            // starts.
            V8Engine.getInstance().setEnable(true);
            QUtil.shadowRun(new Runnable() {
                @Override
                public void run() {
                    new QpReload();
                    PreviewBundleLoader.inst.observerUpdateForCodeCache();
                }
            }, "observerUpdateForCodeCache");
        }

        if (RnxInitHelper.preInitX5) {
            initX5(application);
        }

        // `init` must precede `startListen`.
        ScreenShotListenManager.getInstance().init(application);
        ScreenShotListenManager.getInstance().startListen();

        // Both monitors keep running for the life of the process: one on its own thread, the other
        // on the shadow handler.
        HangCounter();
        Memory.start();


        // Engine warm-up is posted to the main thread.
        QUtil.mainRun(new Runnable() {
            @Override
            public void run() {
                //检查ScriptPackage
                PreviewBundleLoader.inst.startReadPlt();
                //提前加载CXX SO
                ReactBridge.staticInit();

                final String projectId = RnxInitHelper.mainProjectId;
                // If a complete host for the main project already exists, no second cached engine
                // is created.
                if (ReactHostManager.getInstance().hasCompleteReactHost(projectId)) return;


                // Outside production, warm-up waits until the debug button for this project
                // reports success. The subscription is made before the load request is sent, so a
                // reply cannot be missed, and `take(1)` makes the engine load only once.
                if (!GlobalEnv.isProduct()) {
                    RxBus.inst().toObserver().filter(new Predicate<RxEvent>() {
                        @Override
                        public boolean test(RxEvent rxEvent) throws Exception {
                            return rxEvent.type == EventConst.LOAD_DEBUG_BUTTON_SUCCESS && projectId.equals(rxEvent.data);
                        }
                    }).take(1).subscribe(new Consumer<RxEvent>() {
                        @Override
                        public void accept(RxEvent rxEvent) throws Exception {
                            loadEngine(projectId);
                        }
                    });

                    RxBus.inst().send(new RxEvent(EventConst.LOAD_DEBUG_BUTTON, projectId));
                } else {
                    loadEngine(projectId);
                }
            }

            private void loadEngine(String projectId) {
                // A headless initer: no root view is created, and module name "naive" is what this
                // cached engine is built with.
                ReactIniter mainIniter = ReactIniter.getBuilder()
                        .setEmptyProgressDialog(true)
                        .setProjectID(projectId)
                        .setModuleName("naive")
                        .setShouldInitView(false)
                        .build();
                // The cached-engine event is sent before the init event, and both carry the same
                // initer.
                RxBus.inst().send(new RxEvent(EventConst.CREATE_JS_ENGINE_CACHED, mainIniter));
                RxBus.inst().send(new RxEvent(EventConst.INIT_RNX, mainIniter));
            }
        }, "CacheMainJSEngine");

        TestProvider.init();

        new SchemeInternalInterceptor().provide();

        // 双击调试按钮打开顶部项目或入口项目的调试菜单
        if (!GlobalEnv.isProduct()) {
            // A double-click opens the dev menu of the topmost React instance, or falls back to
            // the main project's instance when no top instance exists.
            DebugButton.getInstance().setDoubleClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    ReactInstanceManager manager = ReactHostManager.getInstance().getTopReactInstanceManager();
                    if (manager != null) {
                        manager.getDevSupportManager().showDevOptionsDialog();
                        return;
                    }

                    manager = ReactHostManager.getInstance().getReactInstanceManager(RnxInitHelper.mainProjectId);
                    if (manager != null) {
                        manager.getDevSupportManager().showDevOptionsDialog();
                    }
                }
            });
        }

        configLog();

        // Every React network request that has a project holder is tagged with a `ws_project_id`
        // header.
        RNNetworkingFilterManager.getInstance().addFilter(new RNNetworkingFilterManager.Filter() {

            @Override
            public boolean doFilter(ProjectIdHolder holder, Request.Builder requestBuilder, Callback callback) {

                if (holder != null) {
                    requestBuilder.addHeader("ws_project_id", holder.getProjectId());
                }
                return false;
            }
        });
    }

    private static void configLog() {
        // In production the bridge logging flags stay off and no printer is installed.
        if (GlobalEnv.isProduct()) {
            return;
        }

        RNXTeam.enableJavaToJSLog = true;
        RNXTeam.enableJSToJavaLog = true;

        PrinterHolder.setPrinter(new Printer() {
            private Map<String, Boolean> mMap;

            // Only the last argument is converted: a `ReadableArray` or `ReadableMap` becomes its
            // JSON text before `String.format`. For example, `("call %s", map{a:1})` yields `call
            // {"a":1}`. With null args the message is returned unformatted.
            private String format(String msg, Object... args) {
                if (args == null)
                    return msg;

                int len = args.length;
                Object obj = args[len - 1];
                if (obj instanceof ReadableArray) {
                    args[len - 1] = ArgumentsExt.toJsonObject((ReadableArray)obj).toString();
                }
                if (obj instanceof ReadableMap) {
                    args[len - 1] = ArgumentsExt.toJsonObject((ReadableMap)obj).toString();
                }

                return String.format(msg, args);
            }

            @Override
            public void logMessage(DebugOverlayTag tag, String msg, Object... obj) {
                if (msg == null) return ;
                if (GlobalEnv.isProduct()) return;

                // The filter map is loaded lazily on the first log and is refreshed whenever the
                // "LogFilter" developer setting changes.
                if (mMap == null) {
                    RNXDevSettingImpl setting = RNXDevSettingImpl.get(ApplicationUtil.getContext(), RnxInitHelper.mainProjectId);
                    mMap = setting.getLogFilterMap();
                    setting.addSettingsChangeListener(new RNXDeveloperSettings.SettingsChangeListener() {
                        @Override
                        public void onChange(String key, Object oldValue, Object newValue) {
                            if ("LogFilter".equals(key)) {
                                mMap = setting.getLogFilterMap();
                            }
                        }
                    });
                }

                Boolean res = false;
                // Native-to-JS, JS-to-native, and all other tags map to the filter keys
                // "NATIVE->JS", "JS->NATIVE" and "NATIVE". A key that is missing or false
                // suppresses the message.
                if (tag == ReactDebugOverlayTags.BRIDGE_NATIVE_TO_JS_CALLS) {
                    res = mMap.get("NATIVE->JS");
                } else if (tag == ReactDebugOverlayTags.BRIDGE_JS_TO_NATIVE_CALLS) {
                    res = mMap.get("JS->NATIVE");
                } else {
                    res = mMap.get("NATIVE");
                }
                if (res == null || !res) return;

                String log = format(msg, obj);
                Log.i(tag.name, log);
            }

            @Override
            public void logMessage(DebugOverlayTag tag, String msg) {
                // Passes an array holding one null, so the last-argument check in `format` finds
                // no bridge value and `String.format` gets one null argument.
                logMessage(tag, msg, new Object[]{null});
            }

            @Override
            public boolean shouldDisplayLogMessage(DebugOverlayTag tag) {
                // The debug overlay never shows these messages; they go only to `Log.i`.
                return false;
            }
        });

        RNXLogReceiver.init();
    }

    /**
     * Seconds elapsed since `HangCounter` started, as counted by the ticking thread; it is
     * attached to every UELog record.
     */
    private static int hangCounter;
    private static void HangCounter() {
        //UELOG添加一项信息
        UELogHelper.addUELogDataCollector(new UELogHelper.UELogDataCollector() {
            private ActivityManager am;
            @Override
            public void addNativeKV(JSONObject extension) {
                try {
                    extension.put("HangCounter", hangCounter);
                    // "f" or "b" marks whether the app was in the foreground or background when
                    // the record was built.
                    extension.put("app_state",
                            AppStateUtil.isOnForeground() ? "f" : "b");
                } catch (Exception e) {
                    Log.e("UELOGCounter", ErrorStackUtil.getCrashStack(e));
                }
            }
        });

        // The thread loops forever; an interrupt is only logged and counting goes on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.e("UELOGCounter", ErrorStackUtil.getCrashStack(e));
                    }
                    hangCounter ++;
                }
            }
        }, "HangCounter").start();
    }

    /**
     * 上报应用前后台状态
     */
    protected static void initBackgroundState() {
        AppStateUtil.addAppStateListener(new AppStateUtil.AppState() {

            @Override
            public boolean onBackground() {
                // Each transition is logged under `behavior_type` as "b" or "f". Returning false
                // here, unlike in `ReloadHelper`, which returns true after relaunching.
                Log.u("behavior_type", "b");
                return false;
            }

            @Override
            public boolean onForeground() {
                Log.u("behavior_type", "f");
                return false;
            }
        }, false);

        // Depends on `RnxInitHelper.application` already being set by `RnxInitHelper.onCreate`.
        RnxInitHelper.application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.u("ActivityState", "onActivityCreated: "+ activity.toString() + " from "+activity.getIntent());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.u("ActivityState", "onActivityStarted: "+ activity.toString());
                // When `keepScreenOn` is set, every started activity keeps the screen awake.
                if (RnxInitHelper.keepScreenOn) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.u("ActivityState", "onActivityResumed: "+ activity.toString());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.u("ActivityState", "onActivityPaused: "+ activity.toString());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.u("ActivityState", "onActivityStopped: "+ activity.toString());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.u("ActivityState", "onActivityDestroyed: "+ activity.toString());
            }
        });
    }


    /**
     * Samples app memory on the shadow handler: every 30 s in the foreground and every 300 s in
     * the background.
     */
    private static class Memory {
        private static final int FG_INTERVAL_TIME = 30_000;
        private static final int BG_INTERVAL_TIME = 300_000;

        /**
         * Expects a `getHeapStatistics.used_heap_size` value in the result; without it nothing is
         * reported. The monitor extras are merged into the result before the average is recorded
         * per `projectId`.
         */
        private static final RnxBridgeManager.RequestCallback sCallback = new RnxBridgeManager.RequestCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                if (!result.has("getHeapStatistics")) {
                    return;
                }

                JSONObject getHeapStatistics = result.getJSONObject("getHeapStatistics");
                if (!getHeapStatistics.has("used_heap_size")) {
                    return;
                }

                long used_heap_size = getHeapStatistics.getLong("used_heap_size");
                JSONObject extra = RNXMonitor.getExtra();
                for (Iterator<String> it = extra.keys(); it.hasNext(); ) {
                    String key = it.next();
                    result.put(key, extra.get(key));
                }
                WmonitorUtils.average("appmonitor_js_meminfo", used_heap_size, RNXMonitor.put(new JSONObject(), "projectId", result.get("projectId")), result);
                Log.i("RNXMonitor", result.toString());
            }

            @Override
            public void onFail(int code, String message) {
                Log.u("RNXMonitor", "code: " + code + ", msg: " + message);
            }
        };


        public static void start() {
            // The first sample runs 30 s after start. Each run then reposts itself, so sampling
            // continues for the life of the process.
            HandlerProvider.getShadowHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Failures are swallowed so that rescheduling below always happens; if `Log.u`
                    // itself throws, the stack goes to `Log.e` instead.
                    try {
                        checkMem();
                    } catch (Exception e) {
                        try {
                            Log.u("RNXMonitor", ErrorStackUtil.getCrashStack(e));
                        } catch (Exception e2) {
                            Log.e("RNXMonitor", ErrorStackUtil.getCrashStack(e));
                        }
                    }

                    long next = FG_INTERVAL_TIME;
                    // The delay is chosen again after every sample, so the interval follows
                    // foreground and background changes.
                    if (!AppStateUtil.isOnForeground()) {
                        // 在后台, 间隔久一点
                        next = BG_INTERVAL_TIME;
                    }
                    HandlerProvider.getShadowHandler().postDelayed(this, next);
                }
            }, FG_INTERVAL_TIME);
        }

        private static void checkMem() throws JSONException {
            android.os.Debug.MemoryInfo memoryInfo = new android.os.Debug.MemoryInfo();
            // `getMemoryInfo` is a slow call, which is why it runs on the shadow handler.
            Debug.getMemoryInfo(memoryInfo); /* 在非主线程调用 */
            JSONObject extra = RNXMonitor.getExtra();
            Application app = ApplicationUtil.getApplication();
            putDeviceInfo(app, extra);
            // Total PSS is recorded as an average keyed by process id, with the device details
            // from `putDeviceInfo` as extras.
            WmonitorUtils.average("appmonitor_app_meminfo", memoryInfo.getTotalPss(), RNXMonitor.put(new JSONObject(), "pid", GlobalEnv.getPid()), extra);
            Log.i("RNXMonitor", extra.toString());
        }

        private static void putDeviceInfo(Application app, JSONObject json) {
            // A null application adds nothing to `json`.
            if (app == null) return;

            long appMemoryUse = AppUtils.getAppRamUsage(app);
            JsonUtil.put(json, "appRam", appMemoryUse + " kb");
            Pair ram = AppUtils.getDeviceRamUsage(app);
            if (ram != null) {
                JsonUtil.put(json, "deviceRam",
                        String.format(Locale.CHINA, "%.0fMB(%.0fMB)", ram.first, ram.second));
            }

            android.app.ActivityManager activityManager = (android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            Debug.MemoryInfo memoryInfo = null;
            // Finds this process among the running processes to fetch its per-process memory info;
            // if it is not listed, only the RAM fields are added.
            for (android.app.ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {

                if (processInfo.pid == android.os.Process.myPid()) {
                    memoryInfo = activityManager.getProcessMemoryInfo(new int[]{processInfo.pid})[0];
                    break;
                }
            }

            if (memoryInfo == null) return;

            Map<String, String> stats = null;
            // `getMemoryStats` exists only from API 23, so on older systems only the PSS and dirty
            // fields below are added.
            if (Build.VERSION.SDK_INT >= 23) {
                stats = memoryInfo.getMemoryStats();
            }

            if (stats != null) {
                for (Map.Entry<String, String> item : stats.entrySet()) {
                    JsonUtil.put(json, item.getKey(), item.getValue());
                }
            }

            // Fields are stored as strings, the same as the stats map values.
            JsonUtil.put(json, "dalvikPss", "" + memoryInfo.dalvikPss);
            JsonUtil.put(json, "nativePss", "" + memoryInfo.nativePss);
            JsonUtil.put(json, "otherPss", "" + memoryInfo.otherPss);
            JsonUtil.put(json, "dalvikPrivateDirty", "" + memoryInfo.dalvikPrivateDirty);
            JsonUtil.put(json, "nativePrivateDirty", "" + memoryInfo.nativePrivateDirty);
            JsonUtil.put(json, "otherPrivateDirty", "" + memoryInfo.otherPrivateDirty);
        }
    }
    /**
     * 预初始化腾讯x5
     */
    private static void initX5(Application context){

        //x5内核初始化接口
        QbSdk.initX5Environment(context,  new QbSdk.PreInitCallback() {
            // Both callbacks only log; initialization results change nothing else here.
            @Override
            public void onViewInitFinished(boolean isX5Core) {
                Log.d("x5", " onViewInitFinished is " + isX5Core);
            }

            @Override
            public void onCoreInitFinished() {
                Log.d("x5", " onCoreInitFinished");
            }
        });
    }
}
