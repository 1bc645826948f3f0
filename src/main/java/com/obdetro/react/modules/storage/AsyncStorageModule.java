/*
 * Exposes React Native's SQLite-backed AsyncStorage to JS through a wrapper that owns one instance
 * of React Native's own module and forwards each call to it unchanged. Registering under the same
 * name and allowing override lets this class replace the stock module. The bridge's lifecycle
 * calls (initialize, teardown and sensitive-data clearing) are passed through, so the inner store
 * opens and closes with the bridge. Each JS method hands its arguments and callback to the inner
 * method of the same name.
 */
package com.obdetro.react.modules.storage;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.modules.common.ModuleDataCleaner;

/**
 * AsyncStorage under React Native's name, handed on to React Native's SQLite store.
 */
public class AsyncStorageModule extends ReactContextBaseJavaModule implements ModuleDataCleaner.Cleanable {
    /**
     * Created in the constructor with the same context, so the wrapper and the inner store share
     * one React instance; every method below relies on it being non-null.
     */
    private final com.facebook.react.modules.storage.AsyncStorageModule mStorage;

    public AsyncStorageModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mStorage = new com.facebook.react.modules.storage.AsyncStorageModule(reactContext);
    }

    @Override
    public String getName() {
        return com.facebook.react.modules.storage.AsyncStorageModule.NAME;
    }

    /**
     * Takes the place of React Native's module of the same name.
     */
    @Override
    public boolean canOverrideExistingModule() {
        return true;
    }

    @Override
    public void initialize() {
        mStorage.initialize();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        mStorage.onCatalystInstanceDestroy();
    }

    @Override
    public void clearSensitiveData() {
        mStorage.clearSensitiveData();
    }

    @ReactMethod
    public void multiGet(ReadableArray keys, Callback callback) {
        mStorage.multiGet(keys, callback);
    }

    @ReactMethod
    public void multiSet(ReadableArray keyValueArray, Callback callback) {
        mStorage.multiSet(keyValueArray, callback);
    }

    @ReactMethod
    public void multiRemove(ReadableArray keys, Callback callback) {
        mStorage.multiRemove(keys, callback);
    }

    @ReactMethod
    public void multiMerge(ReadableArray keyValueArray, Callback callback) {
        mStorage.multiMerge(keyValueArray, callback);
    }

    @ReactMethod
    public void clear(Callback callback) {
        mStorage.clear(callback);
    }

    @ReactMethod
    public void getAllKeys(Callback callback) {
        mStorage.getAllKeys(callback);
    }
}
