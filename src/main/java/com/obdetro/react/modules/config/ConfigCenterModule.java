/*
 * Bridges a config store singleton to JavaScript. Callers can read the current config on demand,
 * and they also get an "onConfigChanged" event whenever the store reports a change. The JSON
 * config is converted to a bridge map each time, and a missing config becomes an empty map.
 */
package com.obdetro.react.modules.config;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obdetro.adapter.ArgumentsExt;
import com.evsafen.sdk.config.ConfigCenter;

import org.json.JSONObject;

public class ConfigCenterModule extends ReactContextBaseJavaModule {

    /**
     * The same instance is kept so that onCatalystInstanceDestroy can unregister exactly the
     * listener that initialize registered.
     */
    private ConfigCenter.ConfigChangeListener mConfigChangeListener;

    public ConfigCenterModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }


    @Override
    public void initialize() {
        // Registered in initialize and removed in onCatalystInstanceDestroy; each change sends the
        // whole current config, not a diff.
        mConfigChangeListener = new ConfigCenter.ConfigChangeListener() {
            @Override
            public void onConfigChange() {
                JSONObject config = ConfigCenter.getInstance().getConfig();
                WritableMap writableMap = null;
                // A null config is sent as an empty map, so JS listeners always receive an object.
                if (config == null) {
                    writableMap = Arguments.createMap();
                } else {
                    writableMap = ArgumentsExt.fromJsonObject(config);
                }

                getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onConfigChanged", writableMap);
            }
        };
        ConfigCenter.getInstance().registConfigChangeListener(mConfigChangeListener);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // This relies on initialize having run first; otherwise the field is still null when it is
        // passed here.
        ConfigCenter.getInstance().unRegistConfigChangeListener(mConfigChangeListener);
    }

    /**
     * The promise always resolves, with an empty map when the store has no config.
     */
    @ReactMethod
    public void getConfig(Promise promise) {
        JSONObject config = ConfigCenter.getInstance().getConfig();
        if (config != null) {
            WritableMap writableMap = ArgumentsExt.fromJsonObject(config);
            promise.resolve(writableMap);
        } else {
            promise.resolve(Arguments.createMap());
        }
    }

    @Override
    public String getName() {
        return "ConfigCenterManager";
    }
}
