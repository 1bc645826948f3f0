package com.obdetro.react.modules.vcmanager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.obdetro.react.init.RNPageStack;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages (view controllers) JS shows: each RN activity's page paths are recorded in RNPageStack
 * under the vcTag its launch options carry.
 */
public class VCManager extends ReactContextBaseJavaModule {

    public VCManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXVCManager";
    }

    /**
     * Replaces the pages recorded for the activity of vcTag.
     */
    @ReactMethod
    public void recordPages(int vcTag, ReadableArray pages) {
        List<String> list = new ArrayList<>();
        // A null array records an empty list, which still replaces what was stored for vcTag; each
        // entry is read as a string.
        for (int i = 0; pages != null && i < pages.size(); i++) {
            list.add(pages.getString(i));
        }
        RNPageStack.inst().recordPages(vcTag, list);
    }
}
