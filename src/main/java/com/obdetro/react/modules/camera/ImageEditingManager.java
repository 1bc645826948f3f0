/*
 * Registers a native module under React Native's own image editing name. It passes each call
 * unchanged to a React Native module built on the same context.
 */
package com.obdetro.react.modules.camera;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

/**
 * Image cropping under React Native's name, handed on to React Native's module.
 */
public class ImageEditingManager extends ReactContextBaseJavaModule {
    /**
     * Made with this module's context and owned by it; its teardown comes through
     * onCatalystInstanceDestroy below.
     */
    private final com.facebook.react.modules.camera.ImageEditingManager mImageEditing;

    public ImageEditingManager(ReactApplicationContext reactContext) {
        super(reactContext);
        mImageEditing = new com.facebook.react.modules.camera.ImageEditingManager(reactContext);
    }

    @Override
    public String getName() {
        return com.facebook.react.modules.camera.ImageEditingManager.NAME;
    }

    /**
     * Takes the place of React Native's module of the same name.
     */
    @Override
    public boolean canOverrideExistingModule() {
        return true;
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Passed on so the wrapped module can release what it holds when the React instance is
        // torn down; nothing else tells it.
        mImageEditing.onCatalystInstanceDestroy();
    }

    @ReactMethod
    public void cropImage(String uri, ReadableMap options, Callback success, Callback error) {
        // The crop's result and any failure reach the script only through the success and error
        // callbacks, which the wrapped module calls.
        mImageEditing.cropImage(uri, options, success, error);
    }
}
