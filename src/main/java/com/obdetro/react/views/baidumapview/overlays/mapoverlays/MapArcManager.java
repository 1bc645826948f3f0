/*
 * React Native view manager that creates MapArc views and passes each arc prop straight to the
 * view. Coordinates are converted into a LatLng list on the way.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.obdetro.react.views.baidumapview.utils.TypeUtils;

public class MapArcManager extends SimpleViewManager<MapArc> {

    /**
     * JavaScript refers to this component by this name.
     */
    private static final String REACT_CLASS = "RNXMapArcline";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected MapArc createViewInstance(ThemedReactContext context) {
        return new MapArc(context);
    }

    @ReactProp(name = "id")
    public void setId(MapArc view, String id) {
        view.setOverlayId(id);
    }

    @ReactProp(name = "strokeColor")
    public void setStrokeColor(MapArc view, String strokeColor) {
        view.setStrokeColor(strokeColor);
    }

    @ReactProp(name = "strokeWidth")
    public void setStrokeWidth(MapArc view, int strokeWidth) {
        view.setStrokeWidth(strokeWidth);
    }

    @ReactProp(name = "strokeOpacity")
    public void setStrokeOpacity(MapArc view, double strokeOpacity) {
        view.setStrokeOpacity(strokeOpacity);
    }

    @ReactProp(name = "coordinates")
    public void setCoordinates(MapArc view, ReadableArray coordinates) {
        // The array of coordinate maps becomes a LatLng list. MapArc needs at least three entries
        // before it can draw anything.
        view.setCoordinates(TypeUtils.latLngListFrom(coordinates));
    }
}
