/*
 * Serves a debug-tools bridge module whose live features are active only outside production
 * builds. There the constructor subscribes to the debug button's per-project config changes and
 * forwards them as "DebugItemsChange" events. It also registers a broadcast receiver that relays
 * JS-log toggles as "JSLogEnable" events. getConstants and getCurrentEnv report the build type and
 * the current debug constants for the project ID captured in the constructor. The remaining
 * methods hide the debug button or set the web view injection whitelist.
 */
package com.obdetro.react.modules.debugtool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.rn30.react.common.MapBuilder;
import com.facebook.rn30.react.modules.core.RCTNativeAppEventEmitter;
import com.obdetro.debugbutton.DebugButton;
import com.obdetro.debugbutton.config.ConfigManager;
import com.obdetro.debugbutton.config.ConfigModel;
import com.obdetro.react.devsupport.RNXDevSettingImpl;
import com.obdetro.react.init.RnxInitHelper;
import com.obdetro.react.views.hywebview.HyWebView;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * 调试工具模块
 */
public class DebugToolModule extends ReactContextBaseJavaModule {

    public static final String NAME = "DebugTool";
    /**
     * Stays null in production builds, which is why the unregister in onCatalystInstanceDestroy
     * checks it first.
     */
    private BroadcastReceiver mBroadcastReceiver;

    public DebugToolModule(ReactApplicationContext reactContext) {
        super(reactContext);

        // In production none of this runs, so mProjectID stays null and no listener or receiver
        // exists.
        if (!GlobalEnv.isProduct()) {
            mProjectID = getReactApplicationContext().getProjectId();
            // 监听调试配置变化
            DebugButton.getInstance().addOnConfigChangeListener(mProjectID, new DebugButton.OnConfigChangeListener() {
                @Override
                public void onConfigChange(Map<String, String> debugMap) {
                    // Events are forwarded only while a catalyst instance exists to deliver them
                    // to JS.
                    if ((getReactApplicationContext() != null) && (getReactApplicationContext().getCatalystInstance() != null)) {
                        sendMap(debugMap);
                    }
                }
            });

            // 监听JS日志开关广播
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast without the extra counts as a disable.
                    boolean jsLogEnable = intent.getBooleanExtra("enable", false);
                    getReactApplicationContext().getCatalystInstance().getJSModule(RCTNativeAppEventEmitter.class).emit("JSLogEnable", jsLogEnable);
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            // Because the action is built from the class name, only senders that use this exact
            // string reach the receiver.
            intentFilter.addAction(DebugToolModule.class.getName() + "_TOGGLE_JS_LOG_ACTION");
            // Registered on the React context but unregistered on the application; the receiver is
            // only created outside production. From Android 13 an app's own action needs the
            // not-exported flag (apps targeting 14 are refused without it); only this app sends it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                reactContext.registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                reactContext.registerReceiver(mBroadcastReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // 反注册BroadcastReceiver
        if (mBroadcastReceiver != null) {
            ApplicationUtil.getApplication().unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * Set only in the constructor, and only outside production; it is the key used for every
     * ConfigManager lookup in this module.
     */
    public String mProjectID;

    @ReactMethod
    public void hideForMonkeyTest(final boolean hide) {
        if (!GlobalEnv.isProduct()) {
            // The toggle is posted to the main handler, so it runs on the main thread whatever
            // thread the bridge call arrives on.
            HandlerProvider.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    DebugButton.getInstance().hideDebugButtonForMonkeyTest(hide);
                }
            });
        }
    }

    // 获取当前的环境
    @ReactMethod
    public void getCurrentEnv(Promise promise) {
        if (GlobalEnv.isProduct()) {
            promise.resolve("prod");
        } else {
            // This resolves null when the project has no entry in the build-type map.
            promise.resolve(ConfigManager.getInstance().getCurrentBuildTypeMap().get(mProjectID));
        }
    }

    // 将调试菜单发送给 JS
    private void sendMap(Map<String, String> debugMap) {

        if (debugMap == null) {
            return;
        }

        WritableMap rnMap = Arguments.createMap();
        Set<Map.Entry<String, String>> entries = debugMap.entrySet();
        // Every entry is copied as a string pair, so JS receives the whole debug map each time,
        // not only the entries that changed.
        for (Map.Entry<String, String> entry : entries) {
            rnMap.putString(entry.getKey(), entry.getValue());
        }

        getReactApplicationContext()
                .getCatalystInstance()
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit("DebugItemsChange", rnMap);
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // In production this early return gives empty Constants and no JsLog key, so the code
        // below runs only outside production.
        if (GlobalEnv.isProduct()) {
            return MapBuilder.<String, Object>of("Constants", "", "BuildType", "Prod");
        }
        String buildType;
        if (GlobalEnv.isProduct()) {
            buildType = "Prod";
        } else {
            buildType = (GlobalEnv.isBeta() ? "Beta" : "Dev");
        }
        try {
            // Lookups chain from the current build type to the project's model and then to that
            // type's constants. A missing model throws, and the catch falls back to empty
            // Constants without JsLog.
            String currentType = ConfigManager.getInstance().getCurrentBuildTypeMap().get(mProjectID);
            ConfigModel configModel = ConfigManager.getInstance().getConfigData().get(mProjectID);
            Map<String, String> constants = configModel.mBuildTypeNameAndValues.get(currentType);
            boolean jsLog = false;
            if (!GlobalEnv.isProduct()) {
                Map<String, Boolean> logFilterMap = RNXDevSettingImpl.get(getReactApplicationContext(), RnxInitHelper.mainProjectId).getLogFilterMap();
                if (logFilterMap != null) {
                    Boolean jsLogEnable = logFilterMap.get("PERFORMANCE_LOG");
                    // JsLog is true only when the main project's log filter has PERFORMANCE_LOG
                    // set to true, and false when the entry is missing.
                    jsLog = (jsLogEnable != null) && jsLogEnable;
                }
            }
            return MapBuilder.<String, Object>of("Constants", constants, "BuildType", buildType, "JsLog", jsLog);
        } catch (Exception e) {
            return MapBuilder.<String, Object>of("Constants", "", "BuildType", buildType);
        }
    }


    @ReactMethod
    public void disableWebViewInjectWhiteList(boolean disable) {
        // Passing null turns the whitelist off, and false restores the default list.
        if (disable) {
            HyWebView.setWhiteList(null, getReactApplicationContext());
        } else {
            HyWebView.setWhiteList(HyWebView.getDefaultWhiteList(), getReactApplicationContext());
        }
    }

    @ReactMethod
    public void webViewInjectWhiteList(ReadableArray whiteList) {
        if (whiteList == null) {
            return;
        }
        // Null and empty strings are skipped, so an array of only empty strings sets an empty list
        // rather than leaving the old one in place.
        List<String> list = new ArrayList<>();
        for (int i = 0; i < whiteList.size(); i++) {
            String url = whiteList.getString(i);
            if (!TextUtils.isEmpty(url)) {
                list.add(url);
            }
        }

        HyWebView.setWhiteList(list, getReactApplicationContext());
    }


    @Override
    public String getName() {
        return NAME;
    }
}
