/*
 * Registers a React Native native module that JavaScript reaches as RNXSMSModule; it adds no
 * methods beyond its base class.
 */
package com.obdetro.react.modules.smsreader;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class SMSReadModule extends ReactContextBaseJavaModule {


    public SMSReadModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }


    @Override
    public String getName() {
        return "RNXSMSModule";
    }


}
