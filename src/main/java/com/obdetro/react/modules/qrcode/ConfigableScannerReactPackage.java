/*
 * Registers one scanner view manager for each React Native flavour the host may run. The current
 * ViewManager list and the RN30 list each hold a new ConfigableScannerManger from its own package.
 */
package com.obdetro.react.modules.qrcode;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.obdetro.adapter.RNXPackage;

import java.util.List;

/**
 * Gives the hosts the "RNBarcodeScannerView" that picks its engine from the config center.
 */
public class ConfigableScannerReactPackage extends RNXPackage {
    @Override
    public List<ViewManager> newViewManagers(ReactApplicationContext reactContext) {
        return ArraysAsViewManagers(new ConfigableScannerManger());
    }

    @Override
    public List<com.facebook.rn30.react.uimanager.ViewManager> newRN30ViewManagers(ReactApplicationContext reactContext) {
        return ArraysAsRN30ViewManagers(new com.obdetro.rn30.modules.qrcode.ConfigableScannerManger());
    }
}
