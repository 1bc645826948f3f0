/*
 * Registers the arc line overlay as RNXMapArcline and copies each prop onto a MapArc created per
 * element. Unlike the polygon and polyline managers, it converts the coordinate array into a
 * lat/lng list with TypeUtils before handing it over. No post-transaction hook is overridden, so
 * nothing here calls update on the arc.
 */
package com.obdetro.rn30.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapArc;
import com.obdetro.react.views.baidumapview.utils.TypeUtils;

public class MapArcManager extends SimpleViewManager<MapArc> {

    /**
     * This constant is private, so the name is visible outside only through getName.
     */
    private static final String REACT_CLASS = "RNXMapArcline";

    @Override
    protected MapArc createViewInstance(ThemedReactContext reactContext) {
        return new MapArc(reactContext);
    }

    @ReactProp(name = "id")
    public void setId(MapArc overlay, String id) {
        overlay.setOverlayId(id);
    }

    @ReactProp(name = "strokeColor")
    public void setStrokeColor(MapArc overlay, String strokeColor) {
        overlay.setStrokeColor(strokeColor);
    }

    /**
     * A strokeWidth that is removed from the JS props arrives as 0, the ReactProp int default.
     */
    @ReactProp(name = "strokeWidth")
    public void setStrokeWidth(MapArc overlay, int strokeWidth) {
        overlay.setStrokeWidth(strokeWidth);
    }

    @ReactProp(name = "strokeOpacity")
    public void setStrokeOpacity(MapArc overlay, double strokeOpacity) {
        overlay.setStrokeOpacity(strokeOpacity);
    }

    @ReactProp(name = "coordinates")
    public void setCoordinates(MapArc overlay, ReadableArray points) {
        overlay.setCoordinates(TypeUtils.latLngListFrom(points));
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
