package com.obdetro.react.modules.vcmanager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.v8executor.V8Engine;
import com.obdetro.tool.RNVersion;

/**
 * Which engine runs this project's JS: V8 or the default one, and the React Native version of its
 * bundle.
 */
public class JSEngineManager extends ReactContextBaseJavaModule {

    public JSEngineManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXJSEngineManager";
    }

    /**
     * Resolves {engine: "V8"|"JSC", rnVersion: "RN30"|"RN63"}.
     */
    @ReactMethod
    public void getEngineInfo(Promise promise) {
        WritableMap info = Arguments.createMap();
        // The engine is chosen process-wide by V8Engine; anything but V8 is reported as JSC.
        info.putString("engine", V8Engine.getInstance().isEnable() ? "V8" : "JSC");
        // Looked up per project, so instances of different projects can report different versions.
        info.putString("rnVersion", RNVersion.get(getReactApplicationContext().getProjectId()).name());
        promise.resolve(info);
    }
}
