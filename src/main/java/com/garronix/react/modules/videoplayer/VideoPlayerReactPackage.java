/*
 * Registers the video player with the host package. VideoResourceManager is the native module,
 * VideoPlayerViewManager the view manager, and a separate rn30 VideoPlayerViewManager serves the
 * RN30 path. Each call builds new instances bound to the given context.
 */
package com.garronix.react.modules.videoplayer;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.obdetro.adapter.RNXPackage;

import java.util.List;

public class VideoPlayerReactPackage extends RNXPackage {
    @Override
    public List<NativeModule> newNativeModules(ReactApplicationContext reactContext) {
        return ArraysAsNativeModules(new VideoResourceManager(reactContext));
    }

    @Override
    public List<ViewManager> newBothNativeModuleAndViewManager(ReactApplicationContext reactContext) {
        return ArraysAsViewManagers(new VideoPlayerViewManager(reactContext));
    }

    @Override
    public List<com.facebook.rn30.react.uimanager.ViewManager> newRN30BothNativeModuleAndViewManager(ReactApplicationContext reactContext) {
        return ArraysAsRN30ViewManagers(new com.garronix.react.modules.videoplayer.rn30.VideoPlayerViewManager(reactContext));
    }
}
