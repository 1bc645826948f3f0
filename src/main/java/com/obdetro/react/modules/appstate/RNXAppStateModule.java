/*
 * Reports whether the app is in the foreground or background to JS. The listener is added in
 * initialize and removed in onCatalystInstanceDestroy. While it is registered, each transition
 * emits "RNXAppStateDidChange" with a map holding app_state set to "active" or "background".
 * getCurrentAppState returns a map of the same shape through its success callback.
 */
package com.obdetro.react.modules.appstate;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.evsafen.sdk.utils.AppStateUtil;

/**
 * Module that exposes app state (active vs background) to JS.
 */
public class RNXAppStateModule extends ReactContextBaseJavaModule {
    public static final String CLASS_NAME = "RNXAppState";
    public static final String APP_STATE_ACTIVE = "active";
    public static final String APP_STATE_BACKGROUND = "background";

    public RNXAppStateModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Each handler forwards the transition to sendAppStateChangeEvent, with true meaning
     * foreground.
     */
    private AppStateUtil.AppState mAppState = new AppStateUtil.AppState() {
        @Override
        public boolean onBackground() {
            sendAppStateChangeEvent(false);
            return false;
        }

        @Override
        public boolean onForeground() {
            sendAppStateChangeEvent(true);
            return false;
        }
    };

    @Override
    public String getName() {
        return CLASS_NAME;
    }

    @ReactMethod
    public void getCurrentAppState(Callback success, Callback error) {
        // The current state is read directly from AppStateUtil; the error callback is never
        // invoked.
        success.invoke(createAppStateEventMap(AppStateUtil.isOnForeground()));
    }

    @Override
    public void initialize() {
        super.initialize();
        AppStateUtil.addAppStateListener(mAppState);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        AppStateUtil.removeAppStateListener(mAppState);
    }

    private WritableMap createAppStateEventMap(boolean foreground) {
        WritableMap appState = Arguments.createMap();

        // The same map builder serves both the query and the change event, so JS sees one key and
        // one pair of values.
        appState.putString("app_state", foreground ? APP_STATE_ACTIVE : APP_STATE_BACKGROUND);

        return appState;
    }

    private void sendAppStateChangeEvent(boolean foreground) {
        // The event goes through the device event emitter, so only JS code subscribed to
        // "RNXAppStateDidChange" receives it.
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("RNXAppStateDidChange", createAppStateEventMap(foreground));
    }
}
