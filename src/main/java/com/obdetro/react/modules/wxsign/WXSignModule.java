/*
 * Opens a URL through a WeChat OpenWebview request for JavaScript, under the module name
 * RNXWXAvoidPasswordSignAuth. signAuth initialises WXApiManager and rejects the promise with code
 * "2" if no API object is available. Otherwise it sends the request and resolves true at once, so
 * the promise reports only that the request was sent, not its outcome.
 */
package com.obdetro.react.modules.wxsign;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.obdetro.react.wxapi.WXApiManager;
import com.tencent.mm.opensdk.modelbiz.OpenWebview;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public class WXSignModule extends ReactContextBaseJavaModule {

    private static final String ERR_INIT_FAILED = "2";

    public WXSignModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXWXAvoidPasswordSignAuth";
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // Releases the static WXApiManager, as the login and pay modules also do on destroy.
        WXApiManager.release();
    }

    @ReactMethod
    public void signAuth(String url, Promise promise) {
        WXApiManager.init(getReactApplicationContext());
        OpenWebview.Req req = new OpenWebview.Req();
        req.url = url;
        IWXAPI api = WXApiManager.getApi();
        if (api == null) {
            promise.reject(ERR_INIT_FAILED, "微信初始化失败");
        } else {
            api.sendReq(req);
            promise.resolve(true);
        }
    }

}
