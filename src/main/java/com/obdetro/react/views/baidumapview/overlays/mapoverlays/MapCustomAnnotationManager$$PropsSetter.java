/*
 * Dispatches React Native prop updates for custom annotation views to the setters of
 * MapCustomAnnotationManager, casting each untyped bridge value to the parameter type. The switch
 * in setProperty and the name-to-type table in getProperties cover the same keys. A value whose
 * runtime type differs from its declared label fails at the cast, and an unlisted key does
 * nothing.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

public class MapCustomAnnotationManager$$PropsSetter implements ViewManagerPropertyUpdater.ViewManagerSetter<MapCustomAnnotationManager, MapCustomAnnotation> {

  @Override
  public void setProperty(MapCustomAnnotationManager manager, MapCustomAnnotation view, String key, Object value) {
    switch (key) {
      case "accessibilityActions":
        // No null check is needed for this cast; a null array or map simply passes through as
        // null.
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
        manager.setViewState(view, (ReadableMap) value);
        break;
      case "accessibilityValue":
        manager.setAccessibilityValue(view, (ReadableMap) value);
        break;
      case "anchor":
        // The anchor map is passed on as-is. The manager ignores it unless it has both x and y.
        manager.setAnchor(view, value == null ? null : (ReadableMap) value);
        break;
      case "animationType":
        // Any non-empty string switches on the grow animation later, whatever its content.
        manager.setAnimationType(view, value == null ? null : (String) value);
        break;
      case "backgroundColor":
        // A null color becomes 0, which is transparent. Other values are resolved by
        // ColorPropConverter with the view's context.
        manager.setBackgroundColor(view, value == null ? 0 : ColorPropConverter.getColor(value, view.getContext()));
        break;
      case "coordinate":
        // A null coordinate reaches the manager and is converted by TypeUtils, so the annotation
        // may end up with no position. In that case options() yields no marker.
        manager.setCoordinate(view, value == null ? null : (ReadableMap) value);
        break;
      case "elevation":
        manager.setElevation(view, value == null ? 0 : ((Double) value).floatValue());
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
        // Opacity falls back to fully opaque, while elevation, rotation and the translations fall
        // back to 0.
        manager.setOpacity(view, value == null ? 1.0f : ((Double) value).floatValue());
        break;
      case "renderToHardwareTextureAndroid":
        // The cast unboxes a Boolean, and a missing value means false.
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
      case "type":
        manager.setType(view, value == null ? null : (String) value);
        break;
      case "zIndex":
        // The float z-index is passed on unchanged. The manager then casts it to int, so 2.9
        // becomes 2.
        manager.setZIndex(view, value == null ? 0 : ((Double) value).floatValue());
        break;
    }
  }

  @Override
  public void getProperties(Map<String, String> props) {
    // Each label must match the cast applied to the same key above, for example "number" to Double
    // and "Map" to ReadableMap.
    props.put("accessibilityActions", "Array");
    props.put("accessibilityHint", "String");
    props.put("accessibilityLabel", "String");
    props.put("accessibilityLiveRegion", "String");
    props.put("accessibilityRole", "String");
    props.put("accessibilityState", "Map");
    props.put("accessibilityValue", "Map");
    props.put("anchor", "Map");
    props.put("animationType", "String");
    props.put("backgroundColor", "Color");
    props.put("coordinate", "Map");
    props.put("elevation", "number");
    props.put("id", "String");
    props.put("importantForAccessibility", "String");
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
    props.put("type", "String");
    props.put("zIndex", "number");
  }
}
