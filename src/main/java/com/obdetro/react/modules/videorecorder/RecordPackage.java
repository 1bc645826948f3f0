/*
 * Registers the video recorder view manager with React Native, handing the current bridge its
 * RecordViewManager and the RN30 bridge a separate RecordViewManager class built against that
 * bridge's own ViewManager type.
 */
package com.obdetro.react.modules.videorecorder;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.obdetro.adapter.RNXPackage;

import java.util.List;

public class RecordPackage extends RNXPackage {

    @Override
    public List<ViewManager> newBothNativeModuleAndViewManager(ReactApplicationContext reactContext) {
        return ArraysAsViewManagers(new RecordViewManager(reactContext));
    }
    @Override
    public List<com.facebook.rn30.react.uimanager.ViewManager> newRN30BothNativeModuleAndViewManager(ReactApplicationContext reactContext) {
        return ArraysAsRN30ViewManagers(new com.obdetro.rn30.modules.videorecorder.RecordViewManager(reactContext));
    }
}
