/*
 * Keeps one process-wide WeChat API object behind static synchronized methods. init creates and
 * registers it once, getApi hands it out or null, and release unregisters and drops it so a later
 * init can start over.
 */
package com.obdetro.react.wxapi;

import android.content.Context;
import android.text.TextUtils;

import com.evsafen.sdk.utils.Log;
import com.obdetro.react.modules.wxcommon.WXAppConfig;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The app's one WeChat API, registered under WXAppConfig's app id; null while it isn't (no app id,
 * or WeChat refused it).
 */
public class WXApiManager {
    private static final String TAG = "WXApiManager";
    private static IWXAPI sApi;

    public static synchronized void init(Context context) {
        // Repeated init calls keep the API that was registered first.
        if (sApi != null) {
            return;
        }
        String appId = WXAppConfig.getAppId();
        if (TextUtils.isEmpty(appId)) {
            Log.e(TAG, "no WeChat app id");
            return;
        }
        // The application context keeps the API from holding an activity; true asks the SDK to
        // check the WeChat app's signature.
        IWXAPI api = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, true);
        if (api.registerApp(appId)) {
            sApi = api;
        } else {
            Log.e(TAG, "WeChat refused app id " + appId);
            // A refused API is detached and not kept, so getApi stays null and a later init tries
            // again.
            api.detach();
        }
    }

    public static synchronized IWXAPI getApi() {
        return sApi;
    }

    public static synchronized void release() {
        if (sApi != null) {
            sApi.unregisterApp();
            sApi.detach();
            sApi = null;
        }
    }
}
