package com.obdetro.react.modules.camera;

import android.os.AsyncTask;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

/**
 * The camera roll under React Native's name: saving and listing are React Native's own, and
 * deletePhotos, which React Native leaves to iOS, runs DeletePhotosTask.
 */
public class CameraRollManager extends ReactContextBaseJavaModule {
    private final com.facebook.react.modules.camera.CameraRollManager mCameraRoll;

    public CameraRollManager(ReactApplicationContext reactContext) {
        super(reactContext);
        // This wrapped module is not registered itself; JS reaches it only through the calls
        // below.
        mCameraRoll = new com.facebook.react.modules.camera.CameraRollManager(reactContext);
    }

    @Override
    public String getName() {
        // This module has the same name as React Native's. Together with
        // canOverrideExistingModule, that makes this one the module JS sees.
        return com.facebook.react.modules.camera.CameraRollManager.NAME;
    }

    /**
     * Takes the place of React Native's module of the same name.
     */
    @Override
    public boolean canOverrideExistingModule() {
        // Without true, two modules under one name could not both be registered.
        return true;
    }

    @ReactMethod
    public void saveToCameraRoll(String uri, String type, Promise promise) {
        mCameraRoll.saveToCameraRoll(uri, type, promise);
    }

    @ReactMethod
    public void getPhotos(ReadableMap params, Promise promise) {
        mCameraRoll.getPhotos(params, promise);
    }

    @ReactMethod
    public void deletePhotos(ReadableArray assets, Promise promise) {
        // Runs on AsyncTask's shared pool, off the native modules thread; DeletePhotosTask settles
        // the promise.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new DeletePhotosTask(assets, promise));
    }
}
