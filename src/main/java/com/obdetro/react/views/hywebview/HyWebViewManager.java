package com.obdetro.react.views.hywebview;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * The hybrid web view (RNXWebView) for RN 0.63 projects. It is the rn30 manager, which the rn30
 * layer already runs on the RN 0.63 view managers: same props, commands, events and methods.
 */
public class HyWebViewManager extends com.obdetro.react.rn30.hywebview.HyWebViewManager {

    /**
     * Only passes the context through to the rn30 manager.
     */
    public HyWebViewManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }
}
