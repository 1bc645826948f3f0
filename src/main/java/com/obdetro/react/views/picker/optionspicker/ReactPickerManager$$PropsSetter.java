/*
 * Routes React Native prop updates for a picker wheel view to the matching setter on
 * ReactPickerManager, and reports the prop names with their JavaScript-side type labels.
 * setProperty switches on the prop name, unboxes the bridged value and calls one manager method
 * with the view. getProperties fills a map supplied by the caller with the same 25 names. Numbers
 * arrive as Double and are narrowed to float or int, booleans arrive as Boolean, and
 * backgroundColor goes through ColorPropConverter with the view's context. A null value means the
 * prop was cleared: primitive setters get a default for that prop, while object-typed setters
 * receive the null as is.
 */
package com.obdetro.react.views.picker.optionspicker;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;
import com.obdetro.react.views.picker.wheel.WheelView;

import java.util.Map;

/**
 * Has no fields, so one instance can serve any number of manager and view pairs.
 */
public class ReactPickerManager$$PropsSetter implements ViewManagerPropertyUpdater.ViewManagerSetter<ReactPickerManager, WheelView> {
    public ReactPickerManager$$PropsSetter() {
    }

    /**
     * An unknown name falls through to default and is ignored. The casts are unchecked, so a value
     * with a different bridged type, such as a String for scaleX, throws ClassCastException out of
     * this method.
     */
    public void setProperty(ReactPickerManager manager, WheelView view, String name, Object value) {
        // Scratch locals shared by several cases as the fallback for a null value; each case
        // assigns them before reading them.
        int nonNullValueIfPossible;
        float defaultValue;
        switch (name) {
            case "translateX":
                defaultValue = 0.0F;
                // A null value resets translation to 0; a Double such as 12.5 becomes 12.5f.
                manager.setTranslateX(view, value != null ? ((Double) value).floatValue() : defaultValue);
                break;
            case "accessibilityActions":
                manager.setAccessibilityActions(view, (ReadableArray) value);
                break;
            case "accessibilityValue":
                manager.setAccessibilityValue(view, (ReadableMap) value);
                break;
            case "accessibilityLiveRegion":
                manager.setAccessibilityLiveRegion(view, (String) value);
                break;
            case "backgroundColor":
                nonNullValueIfPossible = 0;
                // ColorPropConverter needs the view's context to resolve the value. A null value
                // clears to 0, which is fully transparent ARGB.
                manager.setBackgroundColor(view, value != null ? ColorPropConverter.getColor(value, view.getContext()).intValue() : nonNullValueIfPossible);
                break;
            case "importantForAccessibility":
                manager.setImportantForAccessibility(view, (String) value);
                break;
            case "renderToHardwareTextureAndroid":
                // A null value turns hardware texture rendering off.
                manager.setRenderToHardwareTexture(view, value != null ? ((Boolean) value).booleanValue() : false);
                break;
            case "accessibilityLabel":
                manager.setAccessibilityLabel(view, (String) value);
                break;
            case "testID":
                manager.setTestId(view, (String) value);
                break;
            case "transform":
                manager.setTransform(view, (ReadableArray) value);
                break;
            case "accessibilityHint":
                manager.setAccessibilityHint(view, (String) value);
                break;
            case "scaleX":
                defaultValue = 1.0F;
                // Scale falls back to 1, the identity scale, not 0, so clearing the prop restores
                // natural size.
                manager.setScaleX(view, value != null ? ((Double) value).floatValue() : defaultValue);
                break;
            case "scaleY":
                defaultValue = 1.0F;
                manager.setScaleY(view, value != null ? ((Double) value).floatValue() : defaultValue);
                break;
            case "accessibilityRole":
                manager.setAccessibilityRole(view, (String) value);
                break;
            case "accessibilityState":
                // The accessibilityState prop is handled by setViewState, not by a setter named
                // after the prop.
                manager.setViewState(view, (ReadableMap) value);
                break;
            case "color":
                nonNullValueIfPossible = 0;
                // Unlike backgroundColor, this value skips ColorPropConverter. A null value stays
                // a null Integer, so the view can tell an unset color from a real one; otherwise
                // the Double is truncated with intValue.
                manager.setColor(view, value == null ? null : Integer.valueOf(value != null ? ((Double) value).intValue() : nonNullValueIfPossible));
                break;
            case "cyclic":
                // A null value makes the wheel non-cyclic.
                manager.setIsCyclic(view, value != null ? ((Boolean) value).booleanValue() : false);
                break;
            case "selected":
                nonNullValueIfPossible = 0;
                // A null value selects index 0; a Double such as 3.0 selects item 3.
                manager.setCurrentItem(view, value != null ? ((Double) value).intValue() : nonNullValueIfPossible);
                break;
            case "translateY":
                defaultValue = 0.0F;
                manager.setTranslateY(view, value != null ? ((Double) value).floatValue() : defaultValue);
                break;
            case "opacity":
                defaultValue = 1.0F;
                // Cleared opacity returns to 1, fully opaque.
                manager.setOpacity(view, value != null ? ((Double) value).floatValue() : defaultValue);
                break;
            case "elevation":
                defaultValue = 0.0F;
                manager.setElevation(view, value != null ? ((Double) value).floatValue() : defaultValue);
                break;
            case "rotation":
                defaultValue = 0.0F;
                manager.setRotation(view, value != null ? ((Double) value).floatValue() : defaultValue);
                break;
            case "nativeID":
                manager.setNativeId(view, (String) value);
                break;
            case "sound":
                // A null or false value detaches the click sound; true re-attaches the manager's
                // shared SoundPool.
                manager.setIsSound(view, value != null ? ((Boolean) value).booleanValue() : false);
                break;
            case "zIndex":
                defaultValue = 0.0F;
                manager.setZIndex(view, value != null ? ((Double) value).floatValue() : defaultValue);
                break;
            default:
                break;
        }

    }

    /**
     * This list has to stay in step with the cases in setProperty: a prop named here but not
     * handled there is accepted and then ignored.
     */
    public void getProperties(Map<String, String> props) {
        props.put("accessibilityHint", "String");
        props.put("accessibilityRole", "String");
        props.put("nativeID", "String");
        props.put("transform", "Array");
        props.put("rotation", "number");
        props.put("scaleX", "number");
        props.put("scaleY", "number");
        props.put("translateX", "number");
        props.put("translateY", "number");
        props.put("testID", "String");
        props.put("accessibilityActions", "Array");
        props.put("accessibilityLiveRegion", "String");
        props.put("color", "number");
        props.put("zIndex", "number");
        props.put("elevation", "number");
        props.put("renderToHardwareTextureAndroid", "boolean");
        props.put("opacity", "number");
        props.put("accessibilityState", "Map");
        props.put("accessibilityLabel", "String");
        props.put("accessibilityValue", "Map");
        // backgroundColor is labelled Color while color is labelled number, matching the different
        // conversions in setProperty.
        props.put("backgroundColor", "Color");
        props.put("sound", "boolean");
        props.put("cyclic", "boolean");
        props.put("selected", "number");
        props.put("importantForAccessibility", "String");
    }
}
