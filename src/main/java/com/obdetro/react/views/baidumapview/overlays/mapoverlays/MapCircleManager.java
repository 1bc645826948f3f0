/*
 * Exposes circle overlays to React Native under the name RNXMapCircle, creating one MapCircle per
 * element and forwarding each circle prop to it. The center point map is converted through
 * TypeUtils first. The generated MapCircleManager$$PropsSetter calls these @ReactProp methods by
 * prop name.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.obdetro.react.views.baidumapview.utils.TypeUtils;

public class MapCircleManager extends SimpleViewManager<MapCircle> {

    /**
     * getName returns this string, and the JavaScript side must use the same name to find this
     * manager.
     */
    public static final String REACT_CLASS = "RNXMapCircle";

    @Override
    protected MapCircle createViewInstance(ThemedReactContext themedReactContext) {
        MapCircle mapCircle = new MapCircle(themedReactContext);

        return mapCircle;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactProp(name = "id")
    public void setId(MapCircle mapCircle, String id) {

        mapCircle.setOverlayId(id);
    }

    @ReactProp(name = "strokeColor")
    public void setStrokeColor(MapCircle mapCircle, String strokeColor) {

        mapCircle.setStrokeColor(strokeColor);
    }

    @ReactProp(name = "fillColor")
    public void setFillColor(MapCircle mapCircle, String fillColor) {

        mapCircle.setFillColor(fillColor);
    }

    @ReactProp(name = "strokeOpacity")
    public void setStrokeOpacity(MapCircle mapCircle, double strokeOpacity) {

        mapCircle.setStrokeOpacity(strokeOpacity);
    }

    @ReactProp(name = "fillOpacity")
    public void setFillOpacity(MapCircle mapCircle, double fillOpacity) {

        mapCircle.setFillOpacity(fillOpacity);
    }

    @ReactProp(name = "strokeWidth")
    public void setStrokeWidth(MapCircle mapCircle, int strokeWidth) {

        mapCircle.setStrokeWidth(strokeWidth);
    }

    @ReactProp(name = "center")
    public void setCenter(MapCircle mapCircle, ReadableMap pointJSON) {
        // The conversion happens here, so MapCircle receives a LatLng rather than a bridge map.
        // What a null or incomplete map produces is decided by TypeUtils.latLngFrom.
        mapCircle.setCenter(TypeUtils.latLngFrom(pointJSON));
    }

    @ReactProp(name = "radius")
    public void setRadius(MapCircle mapCircle, int radius) {
        // The radius is an int, and fractional JS values are already truncated by the props setter
        // before they reach this method.
        mapCircle.setRadius(radius);
    }
}
