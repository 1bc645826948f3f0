/*
 * Registers the RNXMapPolyline view type with React Native: it makes a MapPolyline for each
 * instance and passes each line prop straight to it. The @ReactProp methods hold no logic of their
 * own. Values are converted in the props setter before these methods run, and again inside
 * MapPolyline. Accessibility and transform props are inherited from SimpleViewManager.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class MapPolylineManager extends SimpleViewManager<MapPolyline> {
    public static final String REACT_CLASS = "RNXMapPolyline";

    @Override
    protected MapPolyline createViewInstance(ThemedReactContext reactContext) {
        return new MapPolyline(reactContext);
    }

    /**
     * The id is handed to setOverlayId, which keeps it apart from the Android view id.
     */
    @ReactProp(name = "id")
    public void setId(final MapPolyline polyline, final String id) {
        polyline.setOverlayId(id);
    }

    @ReactProp(name = "coordinates")
    public void setCoordinates(final MapPolyline polyline, final ReadableArray coordinates) {
        polyline.setCoordinates(coordinates);
    }

    @ReactProp(name = "strokeColor")
    public void setStrokeColor(final MapPolyline polyline, final String color) {
        polyline.setStrokeColor(color);
    }

    @ReactProp(name = "strokeOpacity")
    public void setStrokeOpacity(final MapPolyline polyline, final double opacity) {
        polyline.setStrokeOpacity(opacity);
    }

    /**
     * Receives an int already truncated by the props setter; MapPolyline then scales it with
     * dpToPx.
     */
    @ReactProp(name = "strokeWidth")
    public void setStrokeWidth(final MapPolyline polyline, final int strokeWidth) {
        polyline.setStrokeWidth(strokeWidth);
    }

    @ReactProp(name = "fillColor")
    public void setFillColor(final MapPolyline polyline, final String fillColor) {
        polyline.setFillColor(fillColor);
    }

    @ReactProp(name = "fillOpacity")
    public void setFillOpacity(final MapPolyline polyline, final double fillOpacity) {
        polyline.setFillOpacity(fillOpacity);
    }

    @ReactProp(name = "lineDash")
    public void setLineDash(final MapPolyline polyline, final boolean isLineDash) {
        polyline.setIsLineDash(isLineDash);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
