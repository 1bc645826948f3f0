/*
 * React Native view manager that creates MapAnnotation views and forwards each JavaScript prop to
 * the view, converting maps into coordinates, sizes, offsets and anchors. Props are applied one at
 * a time through the setters. After a whole batch has been applied, onAfterUpdateTransaction calls
 * the view's update once, so the update sees every value from that batch together.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.obdetro.react.views.baidumapview.utils.TypeUtils;

public class MapAnnotationManager extends SimpleViewManager<MapAnnotation> {
    /**
     * JavaScript refers to this component by this name.
     */
    public static final String REACT_CLASS = "RNXMapAnnotation";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected MapAnnotation createViewInstance(ThemedReactContext reactContext) {
        return new MapAnnotation(reactContext);
    }

    @ReactProp(name = "coordinate")
    public void setCoordinate(MapAnnotation view, ReadableMap coord) {
        // The coordinate map is turned into a LatLng by TypeUtils before it reaches the view.
        view.setCoordinate(TypeUtils.latLngFrom(coord));
    }

    @ReactProp(name = "title")
    public void setTitle(MapAnnotation view, String title) {
        view.setTitle(title);
    }

    @ReactProp(name = "disable")
    public void setDisable(MapAnnotation view, boolean disable) {
        view.setDisable(disable);
    }

    @ReactProp(name = "imageSrc")
    public void setImageSrc(MapAnnotation view, ReadableMap imageSrc) {
        view.setImageSrc(imageSrc);
    }

    @ReactProp(name = "id")
    public void setId(MapAnnotation view, String id) {
        view.setOverlayId(id);
    }

    @ReactProp(name = "imageSize")
    public void setImageSize(MapAnnotation view, ReadableMap imageSize) {
        // Both keys must be present. If the map is null or lacks a key, the view keeps its
        // previous size. Values are read with getInt.
        if (imageSize != null && imageSize.hasKey("width") && imageSize.hasKey("height")) {
            int width = imageSize.getInt("width");
            int height = imageSize.getInt("height");
            view.setImageSize(width, height);
        }
    }

    @ReactProp(name = "centerOffset")
    public void setCenterOffset(MapAnnotation view, ReadableMap centerOffset) {
        // As with imageSize, both x and y are required. Otherwise the earlier offset stays in
        // place.
        if (centerOffset != null && centerOffset.hasKey("x") && centerOffset.hasKey("y")) {
            int x = centerOffset.getInt("x");
            int y = centerOffset.getInt("y");
            view.setCenterOffset(x, y);
        }
    }

    /**
     * Overrides the base manager's zIndex handler. The cast truncates toward zero, so 3.9 becomes
     * 3 and -1.5 becomes -1.
     */
    @Override
    public void setZIndex(MapAnnotation view, float zIndex) {
        view.setZIndex((int)zIndex);
    }

    @ReactProp(name = "animationType")
    public void setAnimationType(MapAnnotation view, String animationType) {
        view.setAnimationType(animationType);
    }

    @ReactProp(name = "anchor")
    public void setAnchor(MapAnnotation view, ReadableMap anchor) {
        // Unlike centerOffset, the anchor is read as doubles and each half is narrowed to float.
        // Both keys are required, or the earlier anchor stays.
        if (anchor != null && anchor.hasKey("x") && anchor.hasKey("y")) {
            double x = anchor.getDouble("x");
            double y = anchor.getDouble("y");
            view.setAnchorX((float)x);
            view.setAnchorY((float)y);
        }
    }

    @Override
    protected void onAfterUpdateTransaction(MapAnnotation view) {
        super.onAfterUpdateTransaction(view);
        view.update();
    }
}
