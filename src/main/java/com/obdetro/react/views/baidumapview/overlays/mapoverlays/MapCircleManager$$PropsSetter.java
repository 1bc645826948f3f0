/*
 * Routes each React Native prop update for a circle overlay view to the matching setter on
 * MapCircleManager. setProperty picks the setter by prop name and converts the untyped bridge
 * value to that setter's parameter type. getProperties publishes the same names with type labels,
 * so the framework knows which props this view accepts and how to send them. The casts rely on the
 * value matching the declared label for its key, and a mismatch throws ClassCastException. Keys
 * with no case in the switch are ignored without error.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

public class MapCircleManager$$PropsSetter implements ViewManagerPropertyUpdater.ViewManagerSetter<MapCircleManager, MapCircle> {

  @Override
  public void setProperty(MapCircleManager manager, MapCircle view, String key, Object value) {
    switch (key) {
      case "accessibilityActions":
        // Array and map props are cast directly with no null check, so a null value reaches the
        // setter as null.
        manager.setAccessibilityActions(view, (ReadableArray) value);
        break;
      case "accessibilityHint":
        manager.setAccessibilityHint(view, value == null ? null : (String) value);
        break;
      case "accessibilityLabel":
        manager.setAccessibilityLabel(view, value == null ? null : (String) value);
        break;
      case "accessibilityLiveRegion":
        manager.setAccessibilityLiveRegion(view, value == null ? null : (String) value);
        break;
      case "accessibilityRole":
        manager.setAccessibilityRole(view, value == null ? null : (String) value);
        break;
      case "accessibilityState":
        // The accessibilityState prop goes to setViewState rather than to a setter of the same
        // name.
        manager.setViewState(view, (ReadableMap) value);
        break;
      case "accessibilityValue":
        manager.setAccessibilityValue(view, (ReadableMap) value);
        break;
      case "backgroundColor":
        // A null color resets to 0, which as an ARGB int is fully transparent. Otherwise
        // ColorPropConverter resolves the value against the view's context, so either a plain
        // number or a platform color map is accepted.
        manager.setBackgroundColor(view, value == null ? 0 : ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "center":
        manager.setCenter(view, value == null ? null : (ReadableMap) value);
        break;
      case "elevation":
        // Bridge numbers arrive as Double and are narrowed to the setter's type. A null value maps
        // to a neutral default: 0 here, 1.0 for opacity and the scales.
        manager.setElevation(view, value == null ? 0 : ((Double) value).floatValue());
        break;
      case "fillColor":
        manager.setFillColor(view, value == null ? null : (String) value);
        break;
      case "fillOpacity":
        // A cleared fillOpacity becomes 0, unlike opacity, which falls back to 1.0.
        manager.setFillOpacity(view, value == null ? 0 : ((Double) value).doubleValue());
        break;
      case "id":
        manager.setId(view, value == null ? null : (String) value);
        break;
      case "importantForAccessibility":
        manager.setImportantForAccessibility(view, value == null ? null : (String) value);
        break;
      case "nativeID":
        manager.setNativeId(view, value == null ? null : (String) value);
        break;
      case "opacity":
        // A default of 1.0 means a removed opacity prop leaves the view fully opaque rather than
        // invisible.
        manager.setOpacity(view, value == null ? 1.0f : ((Double) value).floatValue());
        break;
      case "radius":
        // intValue truncates toward zero, so a radius of 99.9 becomes 99 and -0.5 becomes 0.
        manager.setRadius(view, value == null ? 0 : ((Double) value).intValue());
        break;
      case "renderToHardwareTextureAndroid":
        // Unboxing needs a Boolean value, and null falls back to false.
        manager.setRenderToHardwareTexture(view, value == null ? false : (boolean) value);
        break;
      case "rotation":
        manager.setRotation(view, value == null ? 0 : ((Double) value).floatValue());
        break;
      case "scaleX":
        manager.setScaleX(view, value == null ? 1.0f : ((Double) value).floatValue());
        break;
      case "scaleY":
        manager.setScaleY(view, value == null ? 1.0f : ((Double) value).floatValue());
        break;
      case "strokeColor":
        manager.setStrokeColor(view, value == null ? null : (String) value);
        break;
      case "strokeOpacity":
        manager.setStrokeOpacity(view, value == null ? 0 : ((Double) value).doubleValue());
        break;
      case "strokeWidth":
        // The stroke width is truncated the same way as the radius: 2.7 becomes 2.
        manager.setStrokeWidth(view, value == null ? 0 : ((Double) value).intValue());
        break;
      case "testID":
        manager.setTestId(view, value == null ? null : (String) value);
        break;
      case "transform":
        manager.setTransform(view, (ReadableArray) value);
        break;
      case "translateX":
        manager.setTranslateX(view, value == null ? 0 : ((Double) value).floatValue());
        break;
      case "translateY":
        manager.setTranslateY(view, value == null ? 0 : ((Double) value).floatValue());
        break;
      case "zIndex":
        manager.setZIndex(view, value == null ? 0 : ((Double) value).floatValue());
        break;
    }
  }

  @Override
  public void getProperties(Map<String, String> props) {
    // Each label must agree with the cast in setProperty for the same key. A "number" prop is read
    // as Double, a "Map" as ReadableMap, an "Array" as ReadableArray and a "Color" through
    // ColorPropConverter.
    props.put("accessibilityActions", "Array");
    props.put("accessibilityHint", "String");
    props.put("accessibilityLabel", "String");
    props.put("accessibilityLiveRegion", "String");
    props.put("accessibilityRole", "String");
    props.put("accessibilityState", "Map");
    props.put("accessibilityValue", "Map");
    props.put("backgroundColor", "Color");
    props.put("center", "Map");
    props.put("elevation", "number");
    props.put("fillColor", "String");
    props.put("fillOpacity", "number");
    props.put("id", "String");
    props.put("importantForAccessibility", "String");
    props.put("nativeID", "String");
    props.put("opacity", "number");
    props.put("radius", "number");
    props.put("renderToHardwareTextureAndroid", "boolean");
    props.put("rotation", "number");
    props.put("scaleX", "number");
    props.put("scaleY", "number");
    props.put("strokeColor", "String");
    props.put("strokeOpacity", "number");
    props.put("strokeWidth", "number");
    props.put("testID", "String");
    props.put("transform", "Array");
    props.put("translateX", "number");
    props.put("translateY", "number");
    props.put("zIndex", "number");
  }
}
