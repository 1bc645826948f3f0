/*
 * Registers MapMyLocation with React Native as RNXMapMyLocation. Each view is built from the
 * themed context, and the manager exposes no props or commands.
 */
package com.obdetro.rn30.views.baidumapview;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.obdetro.react.views.baidumapview.MapMyLocation;

public class MapMyLocationManager extends SimpleViewManager<MapMyLocation> {
    public static final String REACT_CLASS = "RNXMapMyLocation";

    @Override
    protected MapMyLocation createViewInstance(ThemedReactContext reactContext) {
        return new MapMyLocation(reactContext);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
