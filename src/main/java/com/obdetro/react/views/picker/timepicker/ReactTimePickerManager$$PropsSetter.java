/*
 * Applies one React prop to a time picker view by matching the prop name and calling the matching
 * setter on ReactTimePickerManager, unboxing the value the bridge delivers. Primitive props get a
 * default when the value is null. String, array and map props are cast and passed through, so a
 * null reaches the setter as null. getProperties reports the same thirty names with a type label
 * for each, so the two methods must be kept in step when a prop is added or renamed.
 */
package com.obdetro.react.views.picker.timepicker;

import android.view.ViewGroup;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

/**
 * Holds no state: the manager instance and the view come in with every call, so one setter serves
 * every picker view.
 */
public class ReactTimePickerManager$$PropsSetter implements ViewManagerPropertyUpdater.ViewManagerSetter<ReactTimePickerManager, ViewGroup> {

    @Override
    public void setProperty(ReactTimePickerManager object, ViewGroup view, String propName, Object valueAccessor) {
        // Prop names not listed here fall through without any effect. Three names differ from
        // their setters: accessibilityState goes to setViewState, date goes to setPicker and mode
        // goes to setType.
        switch (propName) {
            case "accessibilityActions": {
                object.setAccessibilityActions(view, ((ReadableArray) valueAccessor));
                break;
            }
            case "accessibilityHint": {
                object.setAccessibilityHint(view, ((String) valueAccessor));
                break;
            }
            case "accessibilityLabel": {
                object.setAccessibilityLabel(view, ((String) valueAccessor));
                break;
            }
            case "accessibilityLiveRegion": {
                object.setAccessibilityLiveRegion(view, ((String) valueAccessor));
                break;
            }
            case "accessibilityRole": {
                object.setAccessibilityRole(view, ((String) valueAccessor));
                break;
            }
            case "accessibilityState": {
                object.setViewState(view, ((ReadableMap) valueAccessor));
                break;
            }
            case "accessibilityValue": {
                object.setAccessibilityValue(view, ((ReadableMap) valueAccessor));
                break;
            }
            case "backgroundColor": {
                // A null color resets to 0, which on Android is fully transparent; otherwise
                // ColorPropConverter resolves the value against the view's context.
                object.setBackgroundColor(view, valueAccessor == null ? 0 : ColorPropConverter.getColor(valueAccessor, view.getContext()));
                break;
            }
            case "cyclic": {
                // Booleans from the bridge arrive boxed; a null, as when the prop is removed,
                // turns the flag off.
                object.setCyclic(view, valueAccessor == null ? false : ((Boolean) valueAccessor).booleanValue());
                break;
            }
            case "date": {
                // The selected date arrives as an array and is handed on unconverted; the view
                // holder turns it into its internal date list.
                object.setPicker(view, ((ReadableArray) valueAccessor));
                break;
            }
            case "elevation": {
                // Float props default to 0 on null, so a removed elevation, rotation, translation
                // or zIndex returns the view to no offset.
                object.setElevation(view, valueAccessor == null ? 0 : ((Double) valueAccessor).floatValue());
                break;
            }
            case "importantForAccessibility": {
                object.setImportantForAccessibility(view, ((String) valueAccessor));
                break;
            }
            case "maximumDate": {
                object.setMaximumDate(view, ((ReadableArray) valueAccessor));
                break;
            }
            case "minimumDate": {
                object.setMinimumDate(view, ((ReadableArray) valueAccessor));
                break;
            }
            case "minuteInterval": {
                // Numbers arrive as Double; intValue truncates toward zero, so 7.9 becomes 7. A
                // null becomes 0, which the holder raises to an interval of 1.
                object.setMinuteInterval(view, valueAccessor == null ? 0 : ((Double) valueAccessor).intValue());
                break;
            }
            case "mode": {
                object.setType(view, ((String) valueAccessor));
                break;
            }
            case "nativeID": {
                object.setNativeId(view, ((String) valueAccessor));
                break;
            }
            case "opacity": {
                // Opacity and the scale factors default to 1.0 rather than 0, so clearing the prop
                // leaves the view visible at its natural size.
                object.setOpacity(view, valueAccessor == null ? 1.0f : ((Double) valueAccessor).floatValue());
                break;
            }
            case "renderToHardwareTextureAndroid": {
                object.setRenderToHardwareTexture(view, valueAccessor == null ? false : ((Boolean) valueAccessor).booleanValue());
                break;
            }
            case "rotation": {
                object.setRotation(view, valueAccessor == null ? 0 : ((Double) valueAccessor).floatValue());
                break;
            }
            case "scaleX": {
                object.setScaleX(view, valueAccessor == null ? 1.0f : ((Double) valueAccessor).floatValue());
                break;
            }
            case "scaleY": {
                object.setScaleY(view, valueAccessor == null ? 1.0f : ((Double) valueAccessor).floatValue());
                break;
            }
            case "sound": {
                object.setSound(view, valueAccessor == null ? false : ((Boolean) valueAccessor).booleanValue());
                break;
            }
            case "testID": {
                object.setTestId(view, ((String) valueAccessor));
                break;
            }
            case "textSize": {
                object.setTextSize(view, valueAccessor == null ? 0 : ((Double) valueAccessor).floatValue());
                break;
            }
            case "timeZoneOffsetInMinutes": {
                // The offset in minutes is truncated the same way as minuteInterval, and null
                // becomes 0.
                object.setTimeZoneOffsetInMinutes(view, valueAccessor == null ? 0 : ((Double) valueAccessor).intValue());
                break;
            }
            case "transform": {
                object.setTransform(view, ((ReadableArray) valueAccessor));
                break;
            }
            case "translateX": {
                object.setTranslateX(view, valueAccessor == null ? 0 : ((Double) valueAccessor).floatValue());
                break;
            }
            case "translateY": {
                object.setTranslateY(view, valueAccessor == null ? 0 : ((Double) valueAccessor).floatValue());
                break;
            }
            case "zIndex": {
                object.setZIndex(view, valueAccessor == null ? 0 : ((Double) valueAccessor).floatValue());
                break;
            }
        }
    }

    /**
     * Fills the map with each prop name and a type label. The labels mirror the casts in
     * setProperty: number for Double values, Array, Map and String for the object casts, boolean
     * for Boolean, and Color for the one value converted through ColorPropConverter.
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
        props.put("cyclic", "boolean");
        props.put("date", "Array");
        props.put("elevation", "number");
        props.put("importantForAccessibility", "String");
        props.put("maximumDate", "Array");
        props.put("minimumDate", "Array");
        props.put("minuteInterval", "number");
        props.put("mode", "String");
        props.put("nativeID", "String");
        props.put("opacity", "number");
        props.put("renderToHardwareTextureAndroid", "boolean");
        props.put("rotation", "number");
        props.put("scaleX", "number");
        props.put("scaleY", "number");
        props.put("sound", "boolean");
        props.put("testID", "String");
        props.put("textSize", "number");
        props.put("timeZoneOffsetInMinutes", "number");
        props.put("transform", "Array");
        props.put("translateX", "number");
        props.put("translateY", "number");
        props.put("zIndex", "number");
    }
}
