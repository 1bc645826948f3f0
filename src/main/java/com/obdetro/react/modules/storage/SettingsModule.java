package com.obdetro.react.modules.storage;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.utils.Settings;

import java.util.Map;

/**
 * JS access to the data native code and every project share (Settings); each change is sent to
 * all React instances as SharedDataChanged with the whole data set.
 */
public class SettingsModule extends ReactContextBaseJavaModule {

    public SettingsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXSettingsManager";
    }

    @ReactMethod
    public void set(String key, String value) {
        // No promise or callback, so JS cannot tell when the write has finished.
        Settings.getInstance().set(key, value);
    }

    @ReactMethod
    public void delete(String key) {
        Settings.getInstance().delete(key);
    }

    /**
     * Resolves the value; a key that is not set reads as "".
     */
    @ReactMethod
    public void get(String key, Promise promise) {
        promise.resolve(Settings.getInstance().get(key));
    }

    @ReactMethod
    public void getAll(Promise promise) {
        WritableMap map = Arguments.createMap();
        // The map is built at call time; later changes reach JS only through SharedDataChanged.
        for (Map.Entry<String, String> entry : Settings.getInstance().getAll().entrySet()) {
            map.putString(entry.getKey(), entry.getValue());
        }
        promise.resolve(map);
    }
}
