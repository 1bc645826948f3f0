/*
 * One ShakeDetector, built with this module, reports to JS. start hands it the system
 * SensorManager and stop releases it. Destroying the React instance stops it too, so the sensor is
 * not left registered. Each shake emits onShake with no payload.
 */
package com.obdetro.react.modules.shakedetector;

import android.content.Context;
import android.hardware.SensorManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.common.ShakeDetector;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Tells JS of each shake of the device (event onShake) between start() and stop(), through React
 * Native's accelerometer ShakeDetector.
 */
public class ShakeDetectorModule extends ReactContextBaseJavaModule {
    private static final String EVENT_SHAKE = "onShake";

    private final ShakeDetector mShakeDetector = new ShakeDetector(new ShakeDetector.ShakeListener() {
        @Override
        public void onShake() {
            // Emitted with null params, so JS listeners receive no data.
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(EVENT_SHAKE, null);
        }
    });

    public ShakeDetectorModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXShakeDetector";
    }

    @ReactMethod
    public void start() {
        // The detector reads the accelerometer through this SensorManager until stop is called.
        mShakeDetector.start((SensorManager) getReactApplicationContext().getSystemService(Context.SENSOR_SERVICE));
    }

    @ReactMethod
    public void stop() {
        mShakeDetector.stop();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Covers the case where JS never called stop.
        mShakeDetector.stop();
    }
}
