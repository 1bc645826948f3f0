/*
 * Connects the process-wide ScreenShotListenManager to JS. One listener is added when the module
 * initializes and removed when the React instance is destroyed, and each path it receives is
 * emitted. Events only arrive once startListen has been called on the manager.
 */
package com.obdetro.react.modules.screenshot;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Tells JS of each screenshot the user takes, as the event onScreenShot {path}, while the React
 * instance runs.
 */
public class RNXScreenshotModule extends ReactContextBaseJavaModule {
    private static final String EVENT_SCREEN_SHOT = "onScreenShot";

    private final ScreenShotListenManager.OnScreenShotListener mListener = new ScreenShotListenManager.OnScreenShotListener() {
        @Override
        public void onShot(String imagePath) {
            WritableMap params = Arguments.createMap();
            params.putString("path", imagePath);
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(EVENT_SCREEN_SHOT, params);
        }
    };

    public RNXScreenshotModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXScreenshotManager";
    }

    @Override
    public void initialize() {
        ScreenShotListenManager.getInstance().addListener(mListener);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // The manager is a singleton that outlives this instance; without this removal it would
        // keep holding this module and its old context and keep emitting into it.
        ScreenShotListenManager.getInstance().removeListener(mListener);
    }
}
