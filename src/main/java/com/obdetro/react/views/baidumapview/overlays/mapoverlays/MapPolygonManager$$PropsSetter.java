/*
 * Routes each incoming React prop for an RNXMapPolygon view to the matching MapPolygonManager
 * setter, turning the untyped bridge value into the parameter type that setter takes. setProperty
 * is a switch on the prop name: each case casts or unboxes the value, puts in a fixed default when
 * a numeric, boolean or color value is null, and returns at once. getProperties reports the same
 * names with a type label for each. The two methods must be kept in step whenever a prop is added
 * or renamed.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

public class MapPolygonManager$$PropsSetter implements ViewManagerPropertyUpdater.ViewManagerSetter<MapPolygonManager, MapPolygon> {
  @Override
  public void setProperty(MapPolygonManager manager, MapPolygon view, String name, Object value) {
    // A name with no case falls out of the switch and is ignored without error. The match is exact
    // and case-sensitive, so "testId" would not reach setTestId.
    switch(name) {
      case "accessibilityActions":
        // Array, map and string props are cast without a null check, so a cleared prop reaches the
        // setter as null rather than as a default.
        manager.setAccessibilityActions(view, (com.facebook.react.bridge.ReadableArray) value);
        return;
      case "accessibilityHint":
        manager.setAccessibilityHint(view, (java.lang.String) value);
        return;
      case "accessibilityLabel":
        manager.setAccessibilityLabel(view, (java.lang.String) value);
        return;
      case "accessibilityLiveRegion":
        manager.setAccessibilityLiveRegion(view, (java.lang.String) value);
        return;
      case "accessibilityRole":
        manager.setAccessibilityRole(view, (java.lang.String) value);
        return;
      case "accessibilityState":
        // accessibilityState is handed to setViewState, so here the prop name and the method name
        // differ.
        manager.setViewState(view, (com.facebook.react.bridge.ReadableMap) value);
        return;
      case "accessibilityValue":
        manager.setAccessibilityValue(view, (com.facebook.react.bridge.ReadableMap) value);
        return;
      case "backgroundColor":
        // A null color becomes 0. Otherwise ColorPropConverter resolves the value against the
        // view's Context, which is why the view is needed in this case.
        manager.setBackgroundColor(view, value == null ? 0 : com.facebook.react.bridge.ColorPropConverter.getColor(value, view.getContext()));
        return;
      case "coordinates":
        manager.setCoordinates(view, (com.facebook.react.bridge.ReadableArray) value);
        return;
      case "elevation":
        // Numbers arrive from the bridge as Double. A null elevation becomes 0; otherwise the
        // Double is narrowed to float.
        manager.setElevation(view, value == null ? 0f : ((Double) value).floatValue());
        return;
      case "fillColor":
        manager.setFillColor(view, (java.lang.String) value);
        return;
      case "fillOpacity":
        // Opacity values stay double. A null fillOpacity becomes 0, not the default of 1 that the
        // general opacity prop uses below.
        manager.setFillOpacity(view, value == null ? 0d : (double) value);
        return;
      case "id":
        manager.setId(view, (java.lang.String) value);
        return;
      case "importantForAccessibility":
        manager.setImportantForAccessibility(view, (java.lang.String) value);
        return;
      case "nativeID":
        manager.setNativeId(view, (java.lang.String) value);
        return;
      case "opacity":
        // Opacity and the two scale props fall back to 1 on null, so clearing them gives an
        // unscaled, fully opaque view instead of a hidden or collapsed one.
        manager.setOpacity(view, value == null ? 1f : ((Double) value).floatValue());
        return;
      case "renderToHardwareTextureAndroid":
        manager.setRenderToHardwareTexture(view, value == null ? false : (boolean) value);
        return;
      case "rotation":
        manager.setRotation(view, value == null ? 0f : ((Double) value).floatValue());
        return;
      case "scaleX":
        manager.setScaleX(view, value == null ? 1f : ((Double) value).floatValue());
        return;
      case "scaleY":
        manager.setScaleY(view, value == null ? 1f : ((Double) value).floatValue());
        return;
      case "strokeColor":
        manager.setStrokeColor(view, (java.lang.String) value);
        return;
      case "strokeOpacity":
        manager.setStrokeOpacity(view, value == null ? 0d : (double) value);
        return;
      case "strokeWidth":
        // intValue truncates toward zero, so a strokeWidth of 3.9 reaches the manager as 3, and
        // 0.5 reaches it as 0.
        manager.setStrokeWidth(view, value == null ? 0 : ((Double) value).intValue());
        return;
      case "testID":
        manager.setTestId(view, (java.lang.String) value);
        return;
      case "transform":
        manager.setTransform(view, (com.facebook.react.bridge.ReadableArray) value);
        return;
      case "translateX":
        manager.setTranslateX(view, value == null ? 0f : ((Double) value).floatValue());
        return;
      case "translateY":
        manager.setTranslateY(view, value == null ? 0f : ((Double) value).floatValue());
        return;
      case "zIndex":
        manager.setZIndex(view, value == null ? 0f : ((Double) value).floatValue());
        return;
    }
  }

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
    props.put("coordinates", "Array");
    props.put("elevation", "number");
    props.put("fillColor", "String");
    props.put("fillOpacity", "number");
    props.put("id", "String");
    props.put("importantForAccessibility", "String");
    props.put("nativeID", "String");
    props.put("opacity", "number");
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
