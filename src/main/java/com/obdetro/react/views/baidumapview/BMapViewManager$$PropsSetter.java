/*
 * Routes each incoming prop value by name to the matching setter on BMapViewManager. It also
 * reports the prop names and their type labels to React Native. setProperty casts the raw bridge
 * value to the setter's parameter type. When the value is null, which is how a removed prop
 * arrives, it substitutes a fixed default for primitive parameters. getProperties lists the same
 * names as the switch, so the two must be edited together.
 */
package com.obdetro.react.views.baidumapview;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

/**
 * Keeps no fields, so one instance can serve every BMapViewManager and BMapView pair.
 */
public class BMapViewManager$$PropsSetter implements ViewManagerPropertyUpdater.ViewManagerSetter<BMapViewManager, BMapView> {

  /**
   * A name that matches no case falls through the switch and is ignored without error. Object and
   * String props are cast directly, so null passes through to the setter as null. A value of the
   * wrong runtime type throws ClassCastException at the cast.
   */
  @Override
  public void setProperty(BMapViewManager manager, BMapView viewToUpdate, String name, Object value) {
    switch (name) {
    case "accessibilityActions":
      manager.setAccessibilityActions(viewToUpdate, (ReadableArray) value);
      break;
    case "accessibilityHint":
      manager.setAccessibilityHint(viewToUpdate, (String) value);
      break;
    case "accessibilityLabel":
      manager.setAccessibilityLabel(viewToUpdate, (String) value);
      break;
    case "accessibilityLiveRegion":
      manager.setAccessibilityLiveRegion(viewToUpdate, (String) value);
      break;
    case "accessibilityRole":
      manager.setAccessibilityRole(viewToUpdate, (String) value);
      break;
    case "accessibilityState":
      // The accessibilityState prop is delivered to setViewState, not to a setter named after the
      // prop.
      manager.setViewState(viewToUpdate, (ReadableMap) value);
      break;
    case "accessibilityValue":
      manager.setAccessibilityValue(viewToUpdate, (ReadableMap) value);
      break;
    case "annotations":
      manager.setAnnotations(viewToUpdate, (ReadableArray) value);
      break;
    case "backgroundColor":
      // A null color becomes 0, which is fully transparent ARGB. Otherwise ColorPropConverter
      // resolves the value against the view's context, so platform color references as well as
      // plain numbers can become an int.
      manager.setBackgroundColor(viewToUpdate, value == null ? 0 : ColorPropConverter.getColor(value, viewToUpdate.getContext()).intValue());
      break;
    case "buildingsEnabled":
      // Every boolean prop in this switch follows the same rule: null becomes false, and anything
      // else is unboxed from Boolean.
      manager.setBuildingsEnabled(viewToUpdate, value == null ? false : (Boolean) value);
      break;
    case "compassPosition":
      manager.setCompassPosition(viewToUpdate, (ReadableMap) value);
      break;
    case "elevation":
      // Numbers cross the bridge as Double and are narrowed to float here. For example, 2.5
      // becomes 2.5f, and a null elevation becomes 0.0f.
      manager.setElevation(viewToUpdate, value == null ? 0.0f : ((Double) value).floatValue());
      break;
    case "gesturesEnabled":
      manager.setGesturesEnabled(viewToUpdate, value == null ? false : (Boolean) value);
      break;
    case "importantForAccessibility":
      manager.setImportantForAccessibility(viewToUpdate, (String) value);
      break;
    case "limitMapRegion":
      manager.setLimitMapRegion(viewToUpdate, (ReadableMap) value);
      break;
    case "location":
      manager.setLocation(viewToUpdate, (ReadableMap) value);
      break;
    case "logoPosition":
      manager.setLogoPosition(viewToUpdate, (String) value);
      break;
    case "mapPadding":
      manager.setMapPadding(viewToUpdate, (ReadableMap) value);
      break;
    case "mapScaleBarPosition":
      manager.setMapScaleBarPosition(viewToUpdate, (ReadableMap) value);
      break;
    case "mapType":
      manager.setMapType(viewToUpdate, (String) value);
      break;
    case "maxZoomLevel":
      manager.setMaxZoomLevel(viewToUpdate, value == null ? 0.0f : ((Double) value).floatValue());
      break;
    case "minZoomLevel":
      manager.setMinZoomLevel(viewToUpdate, value == null ? 0.0f : ((Double) value).floatValue());
      break;
    case "nativeID":
      manager.setNativeId(viewToUpdate, (String) value);
      break;
    case "opacity":
      // Unlike the other numeric props, a null opacity defaults to 1.0f (fully opaque), not 0.
      manager.setOpacity(viewToUpdate, value == null ? 1.0f : ((Double) value).floatValue());
      break;
    case "overlookEnabled":
      manager.setOverlookEnabled(viewToUpdate, value == null ? false : (Boolean) value);
      break;
    case "overlooking":
      manager.setOverlooking(viewToUpdate, value == null ? 0.0f : ((Double) value).floatValue());
      break;
    case "renderToHardwareTextureAndroid":
      manager.setRenderToHardwareTexture(viewToUpdate, value == null ? false : (Boolean) value);
      break;
    case "rotateEnabled":
      // The rotateEnabled prop reaches the manager method spelled setRetateEnabled.
      manager.setRetateEnabled(viewToUpdate, value == null ? false : (Boolean) value);
      break;
    case "rotation":
      // This calls the manager's setRotation override, which only records the value in the view's
      // MapStatusHolder. The map applies it later, in onAfterUpdateTransaction.
      manager.setRotation(viewToUpdate, value == null ? 0.0f : ((Double) value).floatValue());
      break;
    case "scaleX":
      // A null scaleX or scaleY resets to 1.0f, which means unscaled, rather than 0.
      manager.setScaleX(viewToUpdate, value == null ? 1.0f : ((Double) value).floatValue());
      break;
    case "scaleY":
      manager.setScaleY(viewToUpdate, value == null ? 1.0f : ((Double) value).floatValue());
      break;
    case "scrollEnabled":
      manager.setScrollEnabled(viewToUpdate, value == null ? false : (Boolean) value);
      break;
    case "showMapPoi":
      manager.setShowMapPoi(viewToUpdate, value == null ? false : (Boolean) value);
      break;
    case "showMapScaleBar":
      manager.setShowMapScaleBar(viewToUpdate, value == null ? false : (Boolean) value);
      break;
    case "showMyLocationButton":
      manager.setShowMyLocationButton(viewToUpdate, value == null ? false : (Boolean) value);
      break;
    case "testID":
      manager.setTestId(viewToUpdate, (String) value);
      break;
    case "trafficEnabled":
      manager.setTrafficEnabled(viewToUpdate, value == null ? false : (Boolean) value);
      break;
    case "transform":
      manager.setTransform(viewToUpdate, (ReadableArray) value);
      break;
    case "translateX":
      manager.setTranslateX(viewToUpdate, value == null ? 0.0f : ((Double) value).floatValue());
      break;
    case "translateY":
      manager.setTranslateY(viewToUpdate, value == null ? 0.0f : ((Double) value).floatValue());
      break;
    case "updateTargetScreenPtWhenMapPaddingChanged":
      manager.setUpdateTargetScreenPtWhenMapPaddingChanged(viewToUpdate, value == null ? false : (Boolean) value);
      break;
    case "userTrackingMode":
      manager.setUserTrackingMode(viewToUpdate, (String) value);
      break;
    case "zIndex":
      manager.setZIndex(viewToUpdate, value == null ? 0.0f : ((Double) value).floatValue());
      break;
    case "zoomEnabled":
      manager.setZoomEnabled(viewToUpdate, value == null ? false : (Boolean) value);
      break;
    case "zoomEnabledWithTap":
      manager.setZoomEnabledWithTap(viewToUpdate, value == null ? false : (Boolean) value);
      break;
    case "zoomLevel":
      manager.setZoomLevel(viewToUpdate, value == null ? 0.0f : ((Double) value).floatValue());
      break;
    }
  }

  /**
   * Fills the caller's map with prop name to type label. The labels agree with the casts in
   * setProperty: Array for ReadableArray, Map for ReadableMap, number for Double-to-float, and
   * Color for the converted color.
   */
  @Override
  public void getProperties(Map<String,String> props) {
    props.put("accessibilityActions", "Array");
    props.put("accessibilityHint", "String");
    props.put("accessibilityLabel", "String");
    props.put("accessibilityLiveRegion", "String");
    props.put("accessibilityRole", "String");
    props.put("accessibilityState", "Map");
    props.put("accessibilityValue", "Map");
    props.put("annotations", "Array");
    props.put("backgroundColor", "Color");
    props.put("buildingsEnabled", "boolean");
    props.put("compassPosition", "Map");
    props.put("elevation", "number");
    props.put("gesturesEnabled", "boolean");
    props.put("importantForAccessibility", "String");
    props.put("limitMapRegion", "Map");
    props.put("location", "Map");
    props.put("logoPosition", "String");
    props.put("mapPadding", "Map");
    props.put("mapScaleBarPosition", "Map");
    props.put("mapType", "String");
    props.put("maxZoomLevel", "number");
    props.put("minZoomLevel", "number");
    props.put("nativeID", "String");
    props.put("opacity", "number");
    props.put("overlookEnabled", "boolean");
    props.put("overlooking", "number");
    props.put("renderToHardwareTextureAndroid", "boolean");
    props.put("rotateEnabled", "boolean");
    props.put("rotation", "number");
    props.put("scaleX", "number");
    props.put("scaleY", "number");
    props.put("scrollEnabled", "boolean");
    props.put("showMapPoi", "boolean");
    props.put("showMapScaleBar", "boolean");
    props.put("showMyLocationButton", "boolean");
    props.put("testID", "String");
    props.put("trafficEnabled", "boolean");
    props.put("transform", "Array");
    props.put("translateX", "number");
    props.put("translateY", "number");
    props.put("updateTargetScreenPtWhenMapPaddingChanged", "boolean");
    props.put("userTrackingMode", "String");
    props.put("zIndex", "number");
    props.put("zoomEnabled", "boolean");
    props.put("zoomEnabledWithTap", "boolean");
    props.put("zoomLevel", "number");
  }
}
