/*
 * Exposes a map annotation to React Native under the name RNXMapAnnotation, creating one
 * MapAnnotation per JS element and passing each prop to that view's setter. Map-shaped props are
 * unpacked here into plain numbers, or into a lat/lng through TypeUtils, before they reach the
 * view. Once every setter of an update batch has run, onAfterUpdateTransaction calls update on the
 * view, so the view works from all of the batch's values together.
 */
package com.obdetro.rn30.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapAnnotation;
import com.obdetro.react.views.baidumapview.utils.TypeUtils;

public class MapAnnotationManager extends SimpleViewManager<MapAnnotation> {

    /**
     * This is the component name the JavaScript side must use, and getName returns it.
     */
    public static final String REACT_CLASS = "RNXMapAnnotation";

    @Override
    protected MapAnnotation createViewInstance(ThemedReactContext reactContext) {
        return new MapAnnotation(reactContext);
    }

    @ReactProp(name = "coordinate")
    public void setCoordinate(MapAnnotation view, ReadableMap coordinate) {
        view.setCoordinate(TypeUtils.latLngFrom(coordinate));
    }

    @ReactProp(name = "title")
    public void setTitle(MapAnnotation view, String title) {
        view.setTitle(title);
    }

    /**
     * A disable prop that is removed or never set arrives as false, the ReactProp boolean default.
     */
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
        // Both keys are required. A null map, or one missing either key, leaves the view's earlier
        // size in place rather than resetting it.
        if (imageSize != null && imageSize.hasKey("width") && imageSize.hasKey("height")) {
            int width = imageSize.getInt("width");
            int height = imageSize.getInt("height");
            view.setImageSize(width,height);
        }
    }

    @ReactProp(name = "centerOffset")
    public void setCenterOffset(MapAnnotation view, ReadableMap centerOffset) {
        if (centerOffset != null && centerOffset.hasKey("x") && centerOffset.hasKey("y")) {
            int x = centerOffset.getInt("x");
            int y = centerOffset.getInt("y");
            view.setCenterOffset(x,y);
        }
    }

    /**
     * Overrides the base zIndex prop and truncates toward zero, so 2.7 becomes 2 and -1.5 becomes
     * -1.
     */
    @Override
    public void setZIndex(MapAnnotation view, float zIndex) {
        view.setZIndex((int)zIndex);
    }

    @ReactProp(name = "animationType")
    public void setAnimationType(MapAnnotation view,String animType) {
        view.setAnimationType(animType);
    }

    @ReactProp(name = "anchor")
    public void setAnchor(MapAnnotation view, ReadableMap anchor) {
        // Anchor components are read as doubles and narrowed to float. As with imageSize, an
        // incomplete map changes nothing.
        if (anchor != null && anchor.hasKey("x") && anchor.hasKey("y")) {
            double x = anchor.getDouble("x");
            double y = anchor.getDouble("y");
            view.setAnchorX((float) x);
            view.setAnchorY((float) y);
        }
    }

    @Override
    protected void onAfterUpdateTransaction(MapAnnotation view) {
        super.onAfterUpdateTransaction(view);
        // This runs after all prop setters of the batch, so update sees the complete new state and
        // is called once rather than once per prop.
        view.update();
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
