/*
 * Exposes React Native's linking calls to JS under the module name RNXLinking by handing every
 * call to a private IntentModule.
 */
package com.obdetro.react.modules.linking;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.modules.intent.IntentModule;

/**
 * Linking under the RNX name: opening and checking URLs, handed on to React Native's IntentModule.
 */
public class RNXLinkingModule extends ReactContextBaseJavaModule {
    private final IntentModule mIntentModule;

    public RNXLinkingModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mIntentModule = new IntentModule(reactContext);
    }

    @Override
    public String getName() {
        // JS looks the module up by this exact name, so renaming it breaks every caller.
        return "RNXLinking";
    }

    @ReactMethod
    public void getInitialURL(Promise promise) {
        mIntentModule.getInitialURL(promise);
    }

    @ReactMethod
    public void openURL(String url, Promise promise) {
        mIntentModule.openURL(url, promise);
    }

    @ReactMethod
    public void canOpenURL(String url, Promise promise) {
        mIntentModule.canOpenURL(url, promise);
    }

    @ReactMethod
    public void openSettings(Promise promise) {
        mIntentModule.openSettings(promise);
    }

    @ReactMethod
    public void sendIntent(String action, ReadableArray extras, Promise promise) {
        mIntentModule.sendIntent(action, extras, promise);
    }
}
