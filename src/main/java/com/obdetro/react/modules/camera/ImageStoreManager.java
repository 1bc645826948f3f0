/*
 * Registers under React Native's image store name and forwards each of its four script methods,
 * unchanged, to one React Native image store built on the same context. Scripts therefore call the
 * same method names and arguments that React Native's store takes.
 */
package com.obdetro.react.modules.camera;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * The image store under React Native's name, handed on to React Native's module.
 */
public class ImageStoreManager extends ReactContextBaseJavaModule {
    /**
     * Every method goes through this single instance, and no lifecycle call is passed on to it.
     */
    private final com.facebook.react.modules.camera.ImageStoreManager mImageStore;

    public ImageStoreManager(ReactApplicationContext reactContext) {
        super(reactContext);
        mImageStore = new com.facebook.react.modules.camera.ImageStoreManager(reactContext);
    }

    @Override
    public String getName() {
        return com.facebook.react.modules.camera.ImageStoreManager.NAME;
    }

    /**
     * Takes the place of React Native's module of the same name.
     */
    @Override
    public boolean canOverrideExistingModule() {
        return true;
    }

    @ReactMethod
    public void getBase64ForTag(String uri, Callback success, Callback error) {
        mImageStore.getBase64ForTag(uri, success, error);
    }

    @ReactMethod
    public void hasImageForTag(String uri, Callback callback) {
        mImageStore.hasImageForTag(uri, callback);
    }

    @ReactMethod
    public void removeImageForTag(String uri) {
        // There is no callback, so the script gets no sign of whether an image was removed.
        mImageStore.removeImageForTag(uri);
    }

    @ReactMethod
    public void addImageFromBase64(String base64ImageData, Callback success, Callback error) {
        // The stored image's result comes back only through success or error, as the wrapped
        // module calls them.
        mImageStore.addImageFromBase64(base64ImageData, success, error);
    }
}
