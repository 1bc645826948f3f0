/*
 * Bridges the circle overlay to React Native as RNXMapCircle, creating a MapCircle per element and
 * passing each prop to the matching setter. Only center is converted, from a JS map into a lat/lng
 * through TypeUtils. Colours, opacities, width and radius go through unchanged, and no update is
 * triggered after a transaction.
 */
package com.obdetro.rn30.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapCircle;
import com.obdetro.react.views.baidumapview.utils.TypeUtils;

public class MapCircleManager extends SimpleViewManager<MapCircle> {
    /**
     * This must match the component name used on the JavaScript side, since getName returns it.
     */
    public static final String REACT_CLASS = "RNXMapCircle";

    @Override
    protected MapCircle createViewInstance(ThemedReactContext reactContext) {
        return new MapCircle(reactContext);
    }

    @ReactProp(name = "id")
    public void setId(MapCircle circle, String id) {
        circle.setOverlayId(id);
    }

    @ReactProp(name = "strokeColor")
    public void setStrokeColor(MapCircle circle, String strokeColor) {
        circle.setStrokeColor(strokeColor);
    }

    @ReactProp(name = "fillColor")
    public void setFillColor(MapCircle circle, String fillColor) {
        circle.setFillColor(fillColor);
    }

    /**
     * Opacity values reach the circle exactly as given. No clamping to a range happens in this
     * manager.
     */
    @ReactProp(name = "strokeOpacity")
    public void setStrokeOpacity(MapCircle circle, double strokeOpacity) {
        circle.setStrokeOpacity(strokeOpacity);
    }

    @ReactProp(name = "fillOpacity")
    public void setFillOpacity(MapCircle circle, double fillOpacity) {
        circle.setFillOpacity(fillOpacity);
    }

    /**
     * Int props such as strokeWidth and radius receive the ReactProp default of 0 when the JS prop
     * is removed.
     */
    @ReactProp(name = "strokeWidth")
    public void setStrokeWidth(MapCircle circle, int strokeWidth) {
        circle.setStrokeWidth(strokeWidth);
    }

    @ReactProp(name = "center")
    public void setCenter(MapCircle circle, ReadableMap center) {
        circle.setCenter(TypeUtils.latLngFrom(center));
    }

    @ReactProp(name = "radius")
    public void setRadius(MapCircle circle, int radius) {
        circle.setRadius(radius);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
