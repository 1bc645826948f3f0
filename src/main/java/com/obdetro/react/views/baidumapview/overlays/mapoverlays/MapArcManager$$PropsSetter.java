/*
 * Maps each prop name sent from JavaScript for an arc view to the matching setter on
 * MapArcManager, casting the raw bridge value to the type that setter takes. Props specific to the
 * arc come first, followed by the shared view props. getProperties reports the same names with
 * their type labels.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

public class MapArcManager$$PropsSetter
    implements ViewManagerPropertyUpdater.ViewManagerSetter<MapArcManager, MapArc> {
  @Override
  public void setProperty(
      MapArcManager manager,
      MapArc value,
      String property,
      Object valueObj) {
    // A name that matches no case falls through the switch and is ignored.
    switch (property) {
      case "id":
        manager.setId(value, (String) valueObj);
        break;
      case "strokeColor":
        manager.setStrokeColor(value, (String) valueObj);
        break;
      case "strokeWidth":
        // The Double from the bridge is truncated to int, so 2.7 becomes 2. A null becomes 0.
        manager.setStrokeWidth(value, (valueObj != null) ? ((int) ((double) valueObj)) : 0);
        break;
      case "strokeOpacity":
        // The opacity stays a double. A null is passed on as 0.0.
        manager.setStrokeOpacity(value, (valueObj != null) ? ((double) valueObj) : 0.0);
        break;
      case "coordinates":
        // The raw array, which may be null, goes unchanged to the manager, where TypeUtils
        // converts it.
        manager.setCoordinates(value, (ReadableArray) valueObj);
        break;
      case "backgroundColor":
        manager.setBackgroundColor(
            value,
            (valueObj != null)
                ? ((int) ColorPropConverter.getColor(valueObj, value.getContext()))
                : 0);
        break;
      case "renderToHardwareTextureAndroid":
        manager.setRenderToHardwareTexture(value, (valueObj != null) ? ((boolean) valueObj) : false);
        break;
      case "testID":
        manager.setTestId(value, (String) valueObj);
        break;
      case "accessibilityLabel":
        manager.setAccessibilityLabel(value, (String) valueObj);
        break;
      case "accessibilityHint":
        manager.setAccessibilityHint(value, (String) valueObj);
        break;
      case "accessibilityActions":
        manager.setAccessibilityActions(value, (ReadableArray) valueObj);
        break;
      case "accessibilityState":
        manager.setViewState(value, (ReadableMap) valueObj);
        break;
      case "accessibilityValue":
        manager.setAccessibilityValue(value, (ReadableMap) valueObj);
        break;
      case "accessibilityRole":
        manager.setAccessibilityRole(value, (String) valueObj);
        break;
      case "importantForAccessibility":
        manager.setImportantForAccessibility(value, (String) valueObj);
        break;
      case "accessibilityLiveRegion":
        manager.setAccessibilityLiveRegion(value, (String) valueObj);
        break;
      case "zIndex":
        manager.setZIndex(value, (valueObj != null) ? ((float) ((double) valueObj)) : 0f);
        break;
      case "opacity":
        // A null opacity becomes 1f, and null scale values do the same below, unlike the other
        // numeric props, which fall back to 0f.
        manager.setOpacity(value, (valueObj != null) ? ((float) ((double) valueObj)) : 1f);
        break;
      case "elevation":
        manager.setElevation(value, (valueObj != null) ? ((float) ((double) valueObj)) : 0f);
        break;
      case "rotation":
        manager.setRotation(value, (valueObj != null) ? ((float) ((double) valueObj)) : 0f);
        break;
      case "translateX":
        manager.setTranslateX(value, (valueObj != null) ? ((float) ((double) valueObj)) : 0f);
        break;
      case "translateY":
        manager.setTranslateY(value, (valueObj != null) ? ((float) ((double) valueObj)) : 0f);
        break;
      case "scaleX":
        manager.setScaleX(value, (valueObj != null) ? ((float) ((double) valueObj)) : 1f);
        break;
      case "scaleY":
        manager.setScaleY(value, (valueObj != null) ? ((float) ((double) valueObj)) : 1f);
        break;
      case "nativeID":
        manager.setNativeId(value, (String) valueObj);
        break;
      case "transform":
        manager.setTransform(value, (ReadableArray) valueObj);
        break;
    }
  }

  @Override
  public void getProperties(Map<String, String> props) {
    props.put("id", "String");
    props.put("strokeColor", "String");
    props.put("strokeWidth", "number");
    props.put("strokeOpacity", "number");
    props.put("coordinates", "Array");
    props.put("backgroundColor", "Color");
    props.put("renderToHardwareTextureAndroid", "boolean");
    props.put("testID", "String");
    props.put("accessibilityLabel", "String");
    props.put("accessibilityHint", "String");
    props.put("accessibilityActions", "Array");
    props.put("accessibilityState", "Map");
    props.put("accessibilityValue", "Map");
    props.put("accessibilityRole", "String");
    props.put("importantForAccessibility", "String");
    props.put("accessibilityLiveRegion", "String");
    props.put("zIndex", "number");
    props.put("opacity", "number");
    props.put("elevation", "number");
    props.put("rotation", "number");
    props.put("translateX", "number");
    props.put("translateY", "number");
    props.put("scaleX", "number");
    props.put("scaleY", "number");
    props.put("nativeID", "String");
    props.put("transform", "Array");
  }
}
