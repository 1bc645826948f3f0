/*
 * Launches a WeChat payment from JavaScript and reports its result to one callback kept in the
 * static field sPayCallback. pay copies the app id from WXAppConfig into a PayReq, along with any
 * of six optional string fields from the params map, and sends it through the shared API object.
 * The static onPayResult(PayResp) receives the response, invokes the callback and clears it. A new
 * pay call while one is pending fails the older callback with -100, and a host resume with a
 * pending callback fails it with -2. The module listens to host lifecycle events from initialize
 * until onCatalystInstanceDestroy, which also releases WXApiManager.
 */
package com.obdetro.react.modules.wxpay;

import android.support.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.modules.wxcommon.WXAppConfig;
import com.obdetro.react.wxapi.WXApiManager;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.evsafen.sdk.uelogutil.ULStringUtils;

public class WXPayModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    /**
     * Error code delivered to a pending pay callback when a newer pay call replaces it.
     */
    private static final int CODE_DUPLICATE_CALL = -100;
    /**
     * Keys read from the JavaScript params map; pay copies each one into the matching PayReq
     * field, and a missing key leaves that field unset.
     */
    private static final String KEY_PARTNER_ID = "partnerId";
    private static final String KEY_PREPAY_ID = "prepayId";
    private static final String KEY_PACKAGE_VALUE = "packageValue";
    private static final String KEY_NONCE_STR = "nonceStr";
    private static final String KEY_TIMESTAMP = "timeStamp";
    private static final String KEY_SIGN = "sign";
    /**
     * Static so the static onPayResult can reach it without a module instance; null means no
     * payment is pending. Every path that invokes it sets it back to null.
     */
    private static Callback sPayCallback;

    public WXPayModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXWXPay";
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
    public void pay(ReadableMap params, Callback callback) {
        if (params == null) {
            // A null params map is answered at once with errCode -2, and nothing is sent.
            callback.invoke(getResultMap(-2));
        } else {
            WXApiManager.init(getReactApplicationContext());
            PayReq req = new PayReq();
            // The app id always comes from WXAppConfig, never from the params map.
            req.appId = WXAppConfig.getAppId();
            if (params.hasKey(KEY_PARTNER_ID)) {
                req.partnerId = params.getString(KEY_PARTNER_ID);
            }
            if (params.hasKey(KEY_PREPAY_ID)) {
                req.prepayId = params.getString(KEY_PREPAY_ID);
            }
            if (params.hasKey(KEY_PACKAGE_VALUE)) {
                req.packageValue = params.getString(KEY_PACKAGE_VALUE);
            }
            if (params.hasKey(KEY_NONCE_STR)) {
                req.nonceStr = params.getString(KEY_NONCE_STR);
            }
            if (params.hasKey(KEY_TIMESTAMP)) {
                req.timeStamp = params.getString(KEY_TIMESTAMP);
            }
            if (params.hasKey(KEY_SIGN)) {
                req.sign = params.getString(KEY_SIGN);
            }
            IWXAPI api = WXApiManager.getApi();
            if (api != null) {
                // The displaced caller gets errCode -100 first; then the new callback takes its
                // place before the request is sent.
                if (sPayCallback != null) {
                    onPayResult(CODE_DUPLICATE_CALL);
                }
                sPayCallback = callback;
                api.sendReq(req);
            } else {
                // Without an API object the caller is answered directly with -2, and sPayCallback
                // keeps whatever it already held.
                callback.invoke(getResultMap(-2));
            }
        }
    }

    /**
     * A response with no pending callback, for example after a -100 or -2 result, is ignored.
     */
    public static void onPayResult(PayResp resp) {
        if (sPayCallback != null) {
            WritableMap result = getResultMap(resp);
            sPayCallback.invoke(result);
            sPayCallback = null;
        }
    }

    @NonNull
    private static WritableMap getResultMap(PayResp resp) {
        WritableMap result = Arguments.createMap();
        // A null response yields an empty map with no errCode key.
        if (resp != null) {
            result.putInt("errCode", resp.errCode);
            result.putString("errString", ULStringUtils.nullToEmpty(resp.errStr));
            result.putString("returnKey", ULStringUtils.nullToEmpty(resp.returnKey));
        }
        return result;
    }

    /**
     * Assumes sPayCallback is non-null; both callers check this first.
     */
    private static void onPayResult(int errCode) {
        WritableMap result = getResultMap(errCode);
        sPayCallback.invoke(result);
        sPayCallback = null;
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
        if (sPayCallback != null) {
            // A pay response arriving after this resume finds no callback and is dropped, so
            // JavaScript sees only the -2.
            onPayResult(-2);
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
