/*
 * Registers the login pieces with the host package base: the webLogin module, the login view
 * manager, and a separate rn30 view manager for the older UI layer, each made fresh for the given
 * React context.
 */
package com.evsafen.lib.login.modules;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.obdetro.adapter.RNXPackage;

import java.util.List;

public class WebLoginPacakge extends RNXPackage {
    @Override
    public List<NativeModule> newNativeModules(ReactApplicationContext reactContext) {
        return ArraysAsNativeModules(new WebLoginModule(reactContext));
    }

    @Override
    public List<ViewManager> newBothNativeModuleAndViewManager(ReactApplicationContext reactContext) {
        return ArraysAsViewManagers(new WebLoginViewManager());
    }

    @Override
    public List<com.facebook.rn30.react.uimanager.ViewManager> newRN30BothNativeModuleAndViewManager(
            ReactApplicationContext reactContext) {
        return ArraysAsRN30ViewManagers(new com.evsafen.lib.login.modules.rn30.WebLoginViewManager());
    }
}
