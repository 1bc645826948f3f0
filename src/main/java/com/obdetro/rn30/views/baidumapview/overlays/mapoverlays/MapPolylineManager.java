/*
 * Bridges the polyline overlay to React Native as RNXMapPolyline, making a MapPolyline per element
 * and forwarding each prop to its setter without conversion. Coordinates arrive as the raw
 * ReadableArray, as in the polygon manager, and no post-transaction update is triggered here.
 * Besides the stroke settings, it also forwards fill colour, fill opacity and a dash flag.
 */
package com.obdetro.rn30.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapPolyline;

public class MapPolylineManager extends SimpleViewManager<MapPolyline> {
    public static final String REACT_CLASS = "RNXMapPolyline";

    @Override
    protected MapPolyline createViewInstance(ThemedReactContext reactContext) {
        return new MapPolyline(reactContext);
    }

    @ReactProp(name = "id")
    public void setId(MapPolyline polyline, String id) {
        polyline.setOverlayId(id);
    }

    @ReactProp(name = "coordinates")
    public void setCoordinates(MapPolyline polyline, ReadableArray points) {
        polyline.setCoordinates(points);
    }

    @ReactProp(name = "strokeColor")
    public void setStrokeColor(MapPolyline polyline, String strokeColor) {
        polyline.setStrokeColor(strokeColor);
    }

    @ReactProp(name = "strokeOpacity")
    public void setStrokeOpacity(MapPolyline polyline, double strokeOpacity) {
        polyline.setStrokeOpacity(strokeOpacity);
    }

    /**
     * A strokeWidth removed from the JS props is passed on as 0, the ReactProp int default.
     */
    @ReactProp(name = "strokeWidth")
    public void setStrokeWidth(MapPolyline polyline, int strokeWidth) {
        polyline.setStrokeWidth(strokeWidth);
    }

    @ReactProp(name = "fillColor")
    public void setFillColor(MapPolyline polyline, String fillColor) {
        polyline.setFillColor(fillColor);
    }

    @ReactProp(name = "fillOpacity")
    public void setFillOpacity(MapPolyline polyline, double fillOpacity) {
        polyline.setFillOpacity(fillOpacity);
    }

    /**
     * A lineDash prop that is removed or never set arrives as false, so the polyline is then told
     * it is not dashed.
     */
    @ReactProp(name = "lineDash")
    public void setLineDash(MapPolyline polyline, boolean lineDash) {
        polyline.setIsLineDash(lineDash);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
