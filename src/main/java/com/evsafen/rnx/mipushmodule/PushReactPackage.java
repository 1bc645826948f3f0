/*
 * Plugs MiPushModule into React Native: each call creates one new module instance for the given
 * React context.
 */
package com.evsafen.rnx.mipushmodule;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.adapter.RNXPackage;

import java.util.List;

/**
 * 接入推送
 */
public class PushReactPackage extends RNXPackage {

    @Override
    public List<NativeModule> newNativeModules(ReactApplicationContext reactContext) {
        return ArraysAsNativeModules(new MiPushModule(reactContext));
    }
}
