/*
 * Builds JSON bodies for binding and unbinding a push alias and POSTs them asynchronously, handing
 * the response or failure to the caller's OkHttp Callback. The endpoint pair is chosen once, at
 * class load, by GlobalEnv.isProduct().
 */
package com.garronix.pushcenter.util;

import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.tool.LogDog;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpApi {

    private static final String TAG = "HttpApi";
    /**
     * Fixed when the class initializes; a later change in GlobalEnv does not switch the endpoint.
     */
    private static final String SET_ALIAS_URL = GlobalEnv.isProduct() ? "https://push-api.example/notify/bind" : "http://test.push-api.example/notify/bind";
    private static final String UNSET_ALIAS_URL = GlobalEnv.isProduct() ? "https://push-api.example/notify/unbind" : "http://test.push-api.example/notify/unbind";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static final String PUSH_TYPE_B = "B_PUSH";
    public static final String PUSH_TYPE_MI = "MI_PUSH";

    /**
     * pId, appCode and pushType are sent only when non-empty. userId and deviceId go through
     * putOpt, which omits a key whose value is null. deviceType is always "ANDROID". For example,
     * an empty pId yields a body without a pId key.
     */
    public static void setAlias(String pId, String appCode, String userId, String deviceId,
                                String pushType, Callback callback) {
        JSONObject jo = new JSONObject();
        try {
            if (!TextUtils.isEmpty(pId)) {
                jo.putOpt("pId", pId);
            }
            if (!TextUtils.isEmpty(appCode)) {
                jo.putOpt("appCode", appCode);
            }
            if (!TextUtils.isEmpty(pushType)) {
                jo.putOpt("pushType", pushType);
            }
            jo.putOpt("userId", userId);
            jo.putOpt("deviceId", deviceId);
            jo.putOpt("deviceType", "ANDROID");
        } catch (JSONException e) {
            LogDog.u(TAG, "setAlias:" + e.getMessage());
        }
        RequestBody body = RequestBody.create(JSON, jo.toString());
        Request request = new Request.Builder()
                .url(SET_ALIAS_URL)
                .post(body)
                .build();
        // enqueue returns at once, and the callback runs later on an OkHttp worker thread, not the
        // caller's thread.
        OkHttpClientProvider.getOkHttpClient().newCall(request).enqueue(callback);
    }

    /**
     * Same body rules as setAlias, without deviceId, pushType or deviceType.
     */
    public static void unsetAlias(String pId, String appCode, String userId, Callback callback) {
        JSONObject jo = new JSONObject();
        try {
            if (!TextUtils.isEmpty(pId)) {
                jo.putOpt("pId", pId);
            }
            if (!TextUtils.isEmpty(appCode)) {
                jo.putOpt("appCode", appCode);
            }
            jo.putOpt("userId", userId);
        } catch (JSONException e) {
            LogDog.u(TAG, "unsetAlias:" + e.getMessage());
        }
        RequestBody body = RequestBody.create(JSON, jo.toString());
        Request request = new Request.Builder()
                .url(UNSET_ALIAS_URL)
                .post(body)
                .build();
        OkHttpClientProvider.getOkHttpClient().newCall(request).enqueue(callback);
    }
}
