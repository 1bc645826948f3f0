/*
 * Registers the barcode bridge module and view manager with React. It also registers a view
 * manager of the same name, BarcodeGenManager, from the rn30 package for the RN30 view system.
 * Each call creates new instances, which are passed to the list helpers RNXPackage provides.
 */
package com.obdetro.react.modules.qrcode;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.obdetro.adapter.RNXPackage;

import java.util.List;

public class BarcodeReactPackage extends RNXPackage {
    @Override
    public List<NativeModule> newNativeModules(ReactApplicationContext reactContext) {
        return ArraysAsNativeModules(new BarcodeModule(reactContext));
    }

    @Override
    public List<ViewManager> newViewManagers(ReactApplicationContext reactContext) {
        return ArraysAsViewManagers(new BarcodeGenManager());
    }

    @Override
    public List<com.facebook.rn30.react.uimanager.ViewManager> newRN30ViewManagers(ReactApplicationContext reactContext) {
        return ArraysAsRN30ViewManagers(new com.obdetro.rn30.modules.qrcode.BarcodeGenManager());
    }
}
