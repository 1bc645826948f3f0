/*
 * Connects the prop names that React Native sends for a MapPinView to setter calls on
 * MapPinViewManager, and reports those names together with their type tags. setProperty matches
 * the name, casts the raw bridge value to the type the setter expects and passes it on. When a
 * primitive-typed prop arrives as null, it is replaced with a fixed reset value before the call.
 * getProperties lists the same 23 names that setProperty handles, so a prop added to one method
 * has to be added to the other.
 */
package com.obdetro.react.views.baidumapview;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

/** @see MapPinViewManager */
public class MapPinViewManager$$PropsSetter implements ViewManagerPropertyUpdater.ViewManagerSetter<MapPinViewManager, MapPinView> {

    /**
     * Any name that is not in the switch falls through with no effect. Number props come across
     * the bridge as Double and are narrowed to float here.
     */
    @Override
    public void setProperty(MapPinViewManager manager, MapPinView object, String name, Object value) {
        switch (name) {
            // A null value passes through the cast unchanged, so the setter itself has to handle a
            // cleared array.
            case "accessibilityActions":
                manager.setAccessibilityActions(object, (ReadableArray) value);
                break;
            // For the String props a null value stays null after the cast, and that null is how
            // removing the prop on the JS side reaches the setter.
            case "accessibilityHint": {
                String v = (String) value;
                manager.setAccessibilityHint(object, v);
                break;
            }
            case "accessibilityLabel": {
                String v = (String) value;
                manager.setAccessibilityLabel(object, v);
                break;
            }
            case "accessibilityLiveRegion": {
                String v = (String) value;
                manager.setAccessibilityLiveRegion(object, v);
                break;
            }
            case "accessibilityRole": {
                String v = (String) value;
                manager.setAccessibilityRole(object, v);
                break;
            }
            // The JS name accessibilityState is routed to setViewState, not to a setter with a
            // matching name.
            case "accessibilityState":
                manager.setViewState(object, (ReadableMap) value);
                break;
            case "accessibilityValue":
                manager.setAccessibilityValue(object, (ReadableMap) value);
                break;
            case "backgroundColor":
                // The color is resolved against the view's own context through ColorPropConverter.
                // A null value becomes 0, which as an ARGB int is fully transparent.
                manager.setBackgroundColor(object, value != null ? ColorPropConverter.getColor(value, object.getContext()) : 0);
                break;
            case "elevation":
                // The value must be a Double for this cast to succeed. A cleared elevation resets
                // to 0f.
                manager.setElevation(object, value != null ? ((Double) value).floatValue() : 0f);
                break;
            case "importantForAccessibility": {
                String v = (String) value;
                manager.setImportantForAccessibility(object, v);
                break;
            }
            case "label": {
                String v = (String) value;
                manager.setLabel(object, v);
                break;
            }
            case "maxLabelWidthPercentage":
                // If the prop is removed, the width percentage is set to 0f and not left at its
                // previous value.
                manager.setMaxLabelWidthPercentage(object, value != null ? ((Double) value).floatValue() : 0f);
                break;
            case "nativeID": {
                String v = (String) value;
                manager.setNativeId(object, v);
                break;
            }
            case "opacity":
                // Opacity is one of the few numeric props that resets to 1f on null, which keeps a
                // cleared prop fully opaque and not invisible.
                manager.setOpacity(object, value != null ? ((Double) value).floatValue() : 1f);
                break;
            case "renderToHardwareTextureAndroid":
                // The cast unboxes a Boolean. Null maps to false.
                manager.setRenderToHardwareTexture(object, value != null ? (boolean) value : false);
                break;
            case "rotation":
                manager.setRotation(object, value != null ? ((Double) value).floatValue() : 0f);
                break;
            case "scaleX":
                // The scale props reset to 1f so that a cleared value restores the natural size. A
                // reset to 0f would collapse the view.
                manager.setScaleX(object, value != null ? ((Double) value).floatValue() : 1f);
                break;
            case "scaleY":
                manager.setScaleY(object, value != null ? ((Double) value).floatValue() : 1f);
                break;
            case "testID": {
                String v = (String) value;
                manager.setTestId(object, v);
                break;
            }
            case "transform":
                manager.setTransform(object, (ReadableArray) value);
                break;
            case "translateX":
                manager.setTranslateX(object, value != null ? ((Double) value).floatValue() : 0f);
                break;
            case "translateY":
                manager.setTranslateY(object, value != null ? ((Double) value).floatValue() : 0f);
                break;
            case "zIndex":
                manager.setZIndex(object, value != null ? ((Double) value).floatValue() : 0f);
                break;
        }
    }

    /**
     * Fills the caller's map with each prop name and its type tag: "number" for every Double-cast
     * prop, "Color" for backgroundColor and "Array"/"Map" for the bridge collections.
     */
    @Override
    public void getProperties(Map<String, String> props) {
        props.put("accessibilityActions", "Array");
        props.put("accessibilityHint", "String");
        props.put("accessibilityLabel", "String");
        props.put("accessibilityLiveRegion", "String");
        props.put("accessibilityRole", "String");
        props.put("accessibilityState", "Map");
        props.put("accessibilityValue", "Map");
        props.put("backgroundColor", "Color");
        props.put("elevation", "number");
        props.put("importantForAccessibility", "String");
        props.put("label", "String");
        props.put("maxLabelWidthPercentage", "number");
        props.put("nativeID", "String");
        props.put("opacity", "number");
        props.put("renderToHardwareTextureAndroid", "boolean");
        props.put("rotation", "number");
        props.put("scaleX", "number");
        props.put("scaleY", "number");
        props.put("testID", "String");
        props.put("transform", "Array");
        props.put("translateX", "number");
        props.put("translateY", "number");
        props.put("zIndex", "number");
    }
}
