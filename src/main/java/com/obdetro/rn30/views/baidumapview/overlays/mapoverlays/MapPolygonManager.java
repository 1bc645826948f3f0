/*
 * Registers the polygon overlay as RNXMapPolygon, creating a MapPolygon per element and passing
 * each prop straight to its setter. The coordinates array goes to the view as the raw
 * ReadableArray, so any conversion into points happens in MapPolygon rather than through
 * TypeUtils, as the arc manager does. No post-transaction update is triggered here.
 */
package com.obdetro.rn30.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapPolygon;

public class MapPolygonManager extends SimpleViewManager<MapPolygon> {

    public static final String REACT_CLASS = "RNXMapPolygon";

    @Override
    protected MapPolygon createViewInstance(ThemedReactContext reactContext) {
        return new MapPolygon(reactContext);
    }

    @ReactProp(name = "id")
    public void setId(MapPolygon view, String id) {
        view.setOverlayId(id);
    }

    @ReactProp(name = "coordinates")
    public void setCoordinates(MapPolygon overlay, ReadableArray points) {
        // The parameter type requires the JS prop to be an array. A removed prop arrives as null
        // and is passed on unchanged.
        overlay.setCoordinates(points);
    }

    @ReactProp(name = "strokeColor")
    public void setStrokeColor(MapPolygon overlay, String strokeColor) {
        overlay.setStrokeColor(strokeColor);
    }

    @ReactProp(name = "fillColor")
    public void setFillColor(MapPolygon overlay, String fillColor) {
        overlay.setFillColor(fillColor);
    }

    @ReactProp(name = "strokeOpacity")
    public void setStrokeOpacity(MapPolygon overlay, double strokeOpacity) {
        overlay.setStrokeOpacity(strokeOpacity);
    }

    @ReactProp(name = "fillOpacity")
    public void setFillOpacity(MapPolygon overlay, double fillOpacity) {
        overlay.setFillOpacity(fillOpacity);
    }

    /**
     * A removed strokeWidth is delivered as 0, the ReactProp int default.
     */
    @ReactProp(name = "strokeWidth")
    public void setStrokeWidth(MapPolygon overlay, int strokeWidth) {
        overlay.setStrokeWidth(strokeWidth);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
