/*
 * Exposes BTSInfoAccessor to JavaScript as the native module "RNXBTSLocationManager", with a
 * single promise-based method that returns cell-tower identifiers.
 */
package com.obdetro.react.modules.roughlocation;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class BTSLocationModule extends ReactContextBaseJavaModule{
    private static final String TAG = BTSLocationModule.class.getSimpleName();
    private BTSInfoAccessor BTSLocation;

    public BTSLocationModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void initialize() {
        // The accessor is created here, not in the constructor, so calls made before initialize()
        // would find the field null.
        BTSLocation = new BTSInfoAccessor(getReactApplicationContext());
    }

    @ReactMethod
    public void getBTSLocationInfo(Promise P) {
        // Calls handleData directly, which skips accessInfo()'s getPermission check; only the
        // permission checks inside handleData apply.
        BTSLocation.handleData(P);
    }

    @Override
    public String getName() {
        return "RNXBTSLocationManager";
    }
}
