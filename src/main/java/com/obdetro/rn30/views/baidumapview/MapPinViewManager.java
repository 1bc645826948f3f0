/*
 * Exposes MapPinView to React Native as RNXMapPinView. The label and maxLabelWidthPercentage props
 * are forwarded unchanged to the view's setters.
 */
package com.obdetro.rn30.views.baidumapview;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.obdetro.react.views.baidumapview.MapPinView;

public class MapPinViewManager extends SimpleViewManager<MapPinView> {
    public static final String REACT_CLASS = "RNXMapPinView";

    @Override
    protected MapPinView createViewInstance(ThemedReactContext reactContext) {
        return new MapPinView(reactContext);
    }

    @ReactProp(name = "label")
    public void setLabel(MapPinView view, String label) {
        view.setLabel(label);
    }

    @ReactProp(name = "maxLabelWidthPercentage")
    public void setMaxLabelWidthPercentage(MapPinView view, float maxLabelWidthPercentage) {
        view.setMaxLabelWidthPercentage(maxLabelWidthPercentage);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Left empty, so any extra data sent to the view is dropped.
     */
    @Override
    public void updateExtraData(MapPinView root, Object extraData) {
    }
}
