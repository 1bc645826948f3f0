/*
 * Starts a WeChat SendAuth login from JavaScript and delivers the outcome to one callback held in
 * the static field sAuthCallback. auth builds the request from the optional scope and state keys
 * and sends it through the shared API object. The static onAuthResult(SendAuth.Resp) is the entry
 * point for the response and clears the callback after invoking it. Only one request is tracked at
 * a time: a new call fails the pending one with -100, and a host resume fails it with -2. The
 * module listens to lifecycle events from initialize until onCatalystInstanceDestroy, which also
 * releases WXApiManager.
 */
package com.obdetro.react.modules.wxlogin;

import android.support.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.wxapi.WXApiManager;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public class WXLoginModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    /**
     * Error code given to a pending callback that a newer auth call displaces.
     */
    private static final int CODE_DUPLICATE_CALL = -100;
    private static final String KEY_SCOPE = "scope";
    private static final String KEY_STATE = "state";
    /**
     * Static so the static response entry point can reach it without a module instance; null means
     * no request is pending. Each path that invokes it resets it to null, so a callback fires at
     * most once.
     */
    private static Callback sAuthCallback;

    public WXLoginModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXWXLogin";
    }

    @Override
    public void initialize() {
        super.initialize();
        getReactApplicationContext().addLifecycleEventListener(this);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        WXApiManager.release();
        getReactApplicationContext().removeLifecycleEventListener(this);
    }

    @ReactMethod
    public void auth(ReadableMap params, Callback callback) {
        if (params == null) {
            // With no params nothing is sent, and the caller gets errCode -2 at once while
            // sAuthCallback is left untouched.
            callback.invoke(getResultMap(-2));
        } else {
            WXApiManager.init(getReactApplicationContext());
            SendAuth.Req req = new SendAuth.Req();
            if (params.hasKey(KEY_SCOPE)) {
                req.scope = params.getString(KEY_SCOPE);
            }
            if (params.hasKey(KEY_STATE)) {
                req.state = params.getString(KEY_STATE);
            }
            IWXAPI api = WXApiManager.getApi();
            if (api != null) {
                // The earlier caller receives errCode -100 before its callback is replaced, so it
                // is not left waiting forever.
                if (sAuthCallback != null) {
                    onAuthResult(CODE_DUPLICATE_CALL);
                }
                sAuthCallback = callback;
                api.sendReq(req);
            } else {
                // Without an API object the caller is answered directly with -2 and no request
                // becomes pending.
                callback.invoke(getResultMap(-2));
            }
        }
    }

    /**
     * Does nothing when no request is pending, so a response that arrives after a -100 or -2
     * result is dropped.
     */
    public static void onAuthResult(SendAuth.Resp resp) {
        if (sAuthCallback != null) {
            WritableMap result = getResultMap(resp);
            sAuthCallback.invoke(result);
            sAuthCallback = null;
        }
    }

    @NonNull
    private static WritableMap getResultMap(SendAuth.Resp resp) {
        WritableMap result = Arguments.createMap();
        // A null response yields an empty map with no errCode key.
        if (resp != null) {
            result.putInt("errCode", resp.errCode);
            result.putString("code", resp.code);
            result.putString("state", resp.state);
            result.putString("lang", resp.lang);
            result.putString("country", resp.country);
        }
        return result;
    }

    /**
     * Assumes sAuthCallback is non-null; both callers check this before calling.
     */
    private static void onAuthResult(int errCode) {
        WritableMap result = getResultMap(errCode);
        sAuthCallback.invoke(result);
        sAuthCallback = null;
    }

    @NonNull
    private static WritableMap getResultMap(int errCode) {
        WritableMap result = Arguments.createMap();
        result.putInt("errCode", errCode);
        return result;
    }

    @Override
    public void onHostResume() {
        // A still pending request on resume is reported with code -2
        if (sAuthCallback != null) {
            // If the real response arrives after this resume, onAuthResult finds no callback and
            // drops it, so JavaScript sees only the -2.
            onAuthResult(-2);
        }
    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {

    }

    @Override
    public void onHostStart() {

    }

    @Override
    public void onHostStop() {

    }

}
