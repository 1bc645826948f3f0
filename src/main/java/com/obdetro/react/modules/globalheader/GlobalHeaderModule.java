/*
 * Bridges the global header manager to JavaScript as a module named GlobalHeaderModule. It turns
 * map, array and string arguments into calls on the single manager and reports back through
 * promises. Adding and removing headers reject with code 1001 on empty input. The other methods
 * resolve with the manager's result, or with a copy of its current headers or hosts.
 */
package com.obdetro.react.modules.globalheader;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.adapter.ArgumentsExt;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class GlobalHeaderModule extends ReactContextBaseJavaModule {
    private static final String TAG = "GlobalHeaderModule";

    public GlobalHeaderModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void addHeaders(ReadableMap headers, Promise promise) {
        Map<String, String> headerMap = new HashMap<>();
        HashMap<String, Serializable> params = ArgumentsExt.toHashMap(headers);
        if (params == null || params.isEmpty()) {
            promise.reject("1001", "headers is empty");
            return;
        }
        for (Map.Entry<String, Serializable> entry : params.entrySet()) {
            // Each value becomes its string form by concatenation, so a null value is stored as
            // the text "null".
            headerMap.put(entry.getKey(), "" + entry.getValue());
        }
        GlobalHeaderManager.getInstance().addHeaders(headerMap);
        promise.resolve("succ");
    }

    @ReactMethod
    public void removeHeaders(ReadableArray names, Promise promise) {
        if (names == null || names.size() == 0) {
            promise.reject("1001", "names is empty");
            return;
        }
        for (Object name : names.toArrayList()) {
            // Names are turned into strings the same way. Removing a name that is not present
            // leaves the map unchanged, and the promise still resolves.
            GlobalHeaderManager.getInstance().removeHeader("" + name);
        }
        promise.resolve("succ");
    }

    @ReactMethod
    public void getHeaders(Promise promise) {
        Map<String, String> headers = GlobalHeaderManager.getInstance().getHeaders();
        WritableMap params = Arguments.createMap();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            params.putString(entry.getKey(), entry.getValue());
        }
        promise.resolve(params);
    }

    @ReactMethod
    public void addWhiteHost(String host, Promise promise) {
        // The manager always returns true here, so this resolves with "succ". A null host is
        // stored, but host matching skips it.
        if (GlobalHeaderManager.getInstance().addWhiteHost(host)) {
            promise.resolve("succ");
        } else {
            promise.reject("-1001", "fail");
        }
    }

    @ReactMethod
    public void removeWhiteHost(String host, Promise promise) {
        if (GlobalHeaderManager.getInstance().removeWhiteHost(host)) {
            promise.resolve("succ");
        } else {
            promise.reject("-1001", "fail");
        }
    }

    @ReactMethod
    public void getWhiteHost(Promise promise) {
        WritableArray params = Arguments.createArray();
        // Iterates a copy of the list, so hosts added or removed meanwhile do not disturb the
        // loop.
        for (String host : GlobalHeaderManager.getInstance().getWhiteHost()) {
            params.pushString(host);
        }
        promise.resolve(params);
    }

    @Override
    public String getName() {
        return TAG;
    }
}
