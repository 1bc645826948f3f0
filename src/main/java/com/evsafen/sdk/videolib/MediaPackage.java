/*
 * Bundles the app's media native modules into one React Native package: video recording,
 * multi-image selection, image saving and video playback, each built with the same React
 * application context.
 */
package com.evsafen.sdk.videolib;

import com.garronix.multiselectimage.MultiImageSelectModule;
import com.garronix.multiselectimage.SaveImageModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.adapter.RNXPackage;

import java.util.List;

public class MediaPackage extends RNXPackage {

    @Override
    public List<NativeModule> newNativeModules(ReactApplicationContext reactContext) {
        return ArraysAsNativeModules(new VideoRecorderModule(reactContext), new MultiImageSelectModule
                (reactContext), new SaveImageModule(reactContext), new VideoPlayerModule(reactContext));
    }

}
