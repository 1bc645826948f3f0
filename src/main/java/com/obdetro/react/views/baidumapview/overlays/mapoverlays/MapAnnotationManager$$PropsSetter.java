/*
 * Maps each prop name sent from JavaScript for an annotation view to the matching setter on
 * MapAnnotationManager, casting the raw bridge value to the type that setter takes. setProperty
 * holds no state and handles one name per call, so the order of calls does not matter.
 * getProperties reports the same names with a type label for each, and both lists must be kept in
 * step.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

public class MapAnnotationManager$$PropsSetter
    implements ViewManagerPropertyUpdater.ViewManagerSetter<MapAnnotationManager, MapAnnotation> {
  @Override
  public void setProperty(
      MapAnnotationManager manager,
      MapAnnotation value,
      String property,
      Object valueObj) {
    // A name that matches no case falls through the switch and is ignored without any error.
    switch (property) {
      case "coordinate":
        manager.setCoordinate(value, (ReadableMap) valueObj);
        break;
      case "title":
        manager.setTitle(value, (String) valueObj);
        break;
      case "disable":
        // A null boolean, as when the prop is removed, is passed on as false.
        manager.setDisable(value, (valueObj != null) ? ((boolean) valueObj) : false);
        break;
      case "imageSrc":
        manager.setImageSrc(value, (ReadableMap) valueObj);
        break;
      case "id":
        manager.setId(value, (String) valueObj);
        break;
      case "imageSize":
        manager.setImageSize(value, (ReadableMap) valueObj);
        break;
      case "centerOffset":
        manager.setCenterOffset(value, (ReadableMap) valueObj);
        break;
      case "zIndex":
        // Bridge numbers arrive as boxed Double, so the value is unboxed and then narrowed to
        // float. For example, 2.5 becomes 2.5f, and the manager then truncates it to the int 2. A
        // null becomes 0f.
        manager.setZIndex(value, (valueObj != null) ? ((float) ((double) valueObj)) : 0f);
        break;
      case "animationType":
        manager.setAnimationType(value, (String) valueObj);
        break;
      case "anchor":
        manager.setAnchor(value, (ReadableMap) valueObj);
        break;
      case "backgroundColor":
        // The color value is resolved through ColorPropConverter using the view's own context. A
        // null becomes 0.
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
        // This prop goes to setViewState, not to a setter named after the prop.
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
      case "opacity":
        // Opacity and the two scale props fall back to 1f when null, not 0f, so removing them
        // leaves the view fully visible and unscaled.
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
    props.put("coordinate", "Map");
    props.put("title", "String");
    props.put("disable", "boolean");
    props.put("imageSrc", "Map");
    props.put("id", "String");
    props.put("imageSize", "Map");
    props.put("centerOffset", "Map");
    props.put("zIndex", "number");
    props.put("animationType", "String");
    props.put("anchor", "Map");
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
