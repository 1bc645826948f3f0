/*
 * Exposes two WeChat app queries to JavaScript, plus an APPID constant, under the module name
 * RNXWXApi. Each query first calls WXApiManager.init with the application context. It then reads
 * the shared API object from WXApiManager.getApi and answers the callback with false whenever that
 * object is null.
 */
package com.obdetro.react.modules.wxcommon;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.obdetro.react.wxapi.WXApiManager;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.HashMap;
import java.util.Map;

public class WXAPIModule extends ReactContextBaseJavaModule {

    public WXAPIModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXWXApi";
    }

    @ReactMethod
    public void isWXAppInstalled(String appId, Callback callback) {
        WXApiManager.init(getReactApplicationContext());
        IWXAPI api = WXApiManager.getApi();
        if (api != null) {
            callback.invoke(api.isWXAppInstalled());
        } else {
            callback.invoke(false);
        }
    }

    @ReactMethod
    public void isWXAppSupportAPI(String appId, Callback callback) {
        WXApiManager.init(getReactApplicationContext());
        IWXAPI api = WXApiManager.getApi();
        if (api != null) {
            // The answer is true only when the installed app reports an API level at least equal
            // to the SDK's Build.SDK_INT constant.
            callback.invoke(api.getWXAppSupportAPI() >= Build.SDK_INT);
        } else {
            callback.invoke(false);
        }
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        // JavaScript reads the app id as a fixed constant of the module rather than through a
        // method call.
        constants.put("APPID", WXAppConfig.getAppId());
        return constants;
    }

}
