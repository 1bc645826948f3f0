/*
 * Defines the React Native view type registered as RNXMapPolygon: it creates a MapPolygon for each
 * instance and forwards the polygon-specific props to it unchanged. Each @ReactProp method is a
 * one-line pass-through. Accessibility and transform props are inherited from SimpleViewManager,
 * and getName supplies the registration name.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class MapPolygonManager extends SimpleViewManager<MapPolygon> {
    public static final String REACT_CLASS = "RNXMapPolygon";

    @Override
    protected MapPolygon createViewInstance(ThemedReactContext reactContext) {
        return new MapPolygon(reactContext);
    }

    /**
     * The id prop goes to setOverlayId rather than to the Android view id.
     */
    @ReactProp(name = "id")
    public void setId(final MapPolygon polygon, final String id) {
        polygon.setOverlayId(id);
    }

    @ReactProp(name = "coordinates")
    public void setCoordinates(final MapPolygon polygon, final ReadableArray coordinates) {
        polygon.setCoordinates(coordinates);
    }

    @ReactProp(name = "strokeColor")
    public void setStrokeColor(final MapPolygon polygon, final String color) {
        polygon.setStrokeColor(color);
    }

    @ReactProp(name = "fillColor")
    public void setFillColor(final MapPolygon polygon, final String color) {
        polygon.setFillColor(color);
    }

    @ReactProp(name = "strokeOpacity")
    public void setStrokeOpacity(final MapPolygon polygon, final double opacity) {
        polygon.setStrokeOpacity(opacity);
    }

    @ReactProp(name = "fillOpacity")
    public void setFillOpacity(final MapPolygon polygon, final double opacity) {
        polygon.setFillOpacity(opacity);
    }

    /**
     * strokeWidth arrives already truncated to an int by the props setter, so fractional widths
     * are lost before MapPolygon sees them.
     */
    @ReactProp(name = "strokeWidth")
    public void setStrokeWidth(final MapPolygon polygon, final int strokeWidth) {
        polygon.setStrokeWidth(strokeWidth);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
