/*
 * Supplies a single native module, PushCenterModule, built with the given React context.
 * CommonNotifyJs is registered separately, through PushInitHelper.
 */
package com.obdetro.react.modules.push;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.adapter.RNXPackage;

import java.util.List;

public class PushReactPackage extends RNXPackage {

    @Override
    public List<NativeModule> newNativeModules(ReactApplicationContext reactContext) {
        return ArraysAsNativeModules(
                new PushCenterModule(reactContext)
        );
    }
}
