/*
 * Exposes a promise-based webLogin call to JavaScript that opens LoginActivity for a result and
 * settles the promise from it. Each call takes a new request code from a shared counter. It then
 * builds an intent holding the stringified JS and SDK parameter maps and a login URL, and
 * registers an activity-result listener that reacts only to that code. The listener resolves with
 * the loginResult extra on success, rejects with code "0" otherwise, and then removes itself.
 * Module initialization runs the global header restore step.
 */
package com.evsafen.lib.login.modules;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.AsyncActivityOperator;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.evsafen.GlobalEnv;
import com.evsafen.lib.login.LoginActivity;
import com.evsafen.lib.login.LoginUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class WebLoginModule extends ReactContextBaseJavaModule {

    /**
     * getAndIncrement gives each webLogin call its own request code: the first call uses 20000,
     * the next 20001, even when calls overlap.
     */
    private AtomicInteger mRequestCode = new AtomicInteger(20000);
    private String TAG = "WebLoginModule";
    /**
     * Used only when the JS map has no url key; the environment flag picks the production or the
     * test endpoint once, when the module is built.
     */
    private String defaultURL =
            GlobalEnv.isProduct() ? "https://usercenter-api.prod.example/sso/index.html#/login/id" : "http://usercenter-api.test.example/sso/index.html#/login/id";

    public WebLoginModule(ReactApplicationContext reactContext) {
        super(reactContext);
    } 

    @Override
    public void initialize() {
        super.initialize();
        LoginUtil.restoreGlobalHeaders();
    }

    @ReactMethod
    public void webLogin(final ReadableMap jsParamsReadableMap, final ReadableMap sdkParmasReamableMap,
                         final Promise promise) {

        // The work waits for a current activity, because startActivityForResult must be called on
        // one and its result comes back through the React context's activity listeners.
        getReactApplicationContext().getCurrentActivityAsync(new AsyncActivityOperator() {
            @Override
            public void operate(final Activity activity) {

                // The casts assume the bridge passes native maps. toHashMap turns them into
                // HashMaps; LoginActivity reads string values, so each value is turned into text.
                ReadableNativeMap jsParamsMap = (ReadableNativeMap) jsParamsReadableMap;
                ReadableNativeMap sdkParamsMap = (ReadableNativeMap) sdkParmasReamableMap;
                final HashMap<String, String> jsParamsHashMap = toStringMap(jsParamsMap.toHashMap());
                final HashMap<String, String> sdkParamsHashMap = toStringMap(sdkParamsMap.toHashMap());

                final int finalRequestCode = mRequestCode.getAndIncrement();
                String url;
                // A url key overrides the default, but it also stays inside loginParam, since the
                // whole JS map was copied above.
                if (jsParamsReadableMap.hasKey("url")) {
                    url = jsParamsReadableMap.getString("url");
                } else {
                    url = defaultURL;
                }

                // The intent is built from the application context but launched from the current
                // activity below, so the result returns to that activity.
                Intent intent = new Intent(ApplicationUtil.getApplication(), LoginActivity.class);
                intent.putExtra("loginParam", jsParamsHashMap);
                intent.putExtra("loginUrl", url);
                intent.putExtra("sdkParam", sdkParamsHashMap);

                // The listener is registered before the activity starts, so the result cannot
                // arrive before anyone is listening for it.
                getReactApplicationContext().addActivityEventListener(new ActivityEventListener() {
                    @Override
                    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                        // Results of other activities are left to their own listeners.
                        if (requestCode != finalRequestCode) {
                            return;
                        }
                        // The finally block removes this listener after its own result, whether
                        // the promise was resolved or rejected, so each listener serves one login.
                        try {
                            // Any non-OK result, such as a cancel, rejects with the code string
                            // "0".
                            if (resultCode != Activity.RESULT_OK) {
                                promise.reject(String.valueOf(0));
                                return;
                            }

                            if (requestCode == finalRequestCode) {
                                if (data != null) {
                                    // A missing loginResult extra and a missing result intent both
                                    // reject with the same "0" code as a cancel.
                                    String result = data.getStringExtra("loginResult");
                                    if (result == null) {
                                        Log.e(TAG, "fail: " + result);
                                        promise.reject(String.valueOf(0));
                                    } else {
                                        Log.e(TAG, "success");

                                        promise.resolve(result.toString());
                                    }
                                } else {
                                    Log.e(TAG, "fail:null ");
                                    promise.reject(String.valueOf(0));
                                }
                            }
                        } finally {
                            getReactApplicationContext().removeActivityEventListener(this);
                        }
                    }

                    @Override
                    public void onNewIntent(Intent intent) {

                    }
                });
                activity.startActivityForResult(intent, finalRequestCode);
            }
        });
    }

    /**
     * String.valueOf turns every value into text: a null becomes "null", and a JS number 3, which
     * arrives as a Double, becomes "3.0".
     */
    private static HashMap<String, String> toStringMap(HashMap<String, Object> map) {
        HashMap<String, String> strings = new HashMap<>();
        for (HashMap.Entry<String, Object> entry : map.entrySet()) {
            strings.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return strings;
    }

    /**
     * The name JavaScript uses to reach this module.
     */
    @Override
    public String getName() {
        return "RNXWebLoginManager";
    }

}
