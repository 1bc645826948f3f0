/*
 * Routes each React prop update for the map view, by name, to the matching setter on
 * BaiduMapViewManager, converting the loosely typed incoming value to that setter's parameter
 * type. getProperties reports the same prop names with a type label for each. setProperty is one
 * switch over the name that returns as soon as a setter has run. Every setter is called on the
 * manager with the view passed in unchanged, so all real work and view state stay in the manager.
 */
package com.obdetro.react.views.baidumapview;

import android.view.View;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

public class BaiduMapViewManager$$PropsSetter implements ViewManagerPropertyUpdater.ViewManagerSetter<BaiduMapViewManager, View> {

  /**
   * Names that match no case fall out of the switch and do nothing. Reference-typed props
   * (strings, arrays, maps) pass a null value straight to the setter. Primitive-typed props
   * replace null with a default, because null cannot be unboxed: 0 for most numbers, 1 for opacity
   * and the two scales, and false for booleans.
   */
  @Override
  public void setProperty(BaiduMapViewManager manager, View view, String name, Object value) {
    switch (name) {
      case "accessibilityActions":
        manager.setAccessibilityActions((View) view, (ReadableArray) value);
        return;
      case "accessibilityHint":
        manager.setAccessibilityHint((View) view, (String) value);
        return;
      case "accessibilityLabel":
        manager.setAccessibilityLabel((View) view, (String) value);
        return;
      case "accessibilityLiveRegion":
        manager.setAccessibilityLiveRegion((View) view, (String) value);
        return;
      case "accessibilityRole":
        manager.setAccessibilityRole((View) view, (String) value);
        return;
      case "accessibilityState":
        // The accessibilityState prop is handled by setViewState, not by a setter named after the
        // prop.
        manager.setViewState((View) view, (ReadableMap) value);
        return;
      case "accessibilityValue":
        manager.setAccessibilityValue((View) view, (ReadableMap) value);
        return;
      case "annotations":
        manager.setAnnotations((View) view, (ReadableArray) value);
        return;
      case "backgroundColor":
        // A null color, as when the prop is removed, resets the background to 0. Any other value
        // is resolved by ColorPropConverter using the view's context, so colors that depend on the
        // context can be read.
        if (value == null) {
          manager.setBackgroundColor((View) view, (int) 0);
          return;
        }
        manager.setBackgroundColor((View) view, (int) ColorPropConverter.getColor(value, view.getContext()));
        return;
      case "elevation":
        if (value == null) {
          manager.setElevation((View) view, (float) 0);
          return;
        }
        // Numbers arrive boxed as Double and are unboxed, then narrowed to float, so 2.5 becomes
        // 2.5f. A value of any other boxed type throws ClassCastException here.
        manager.setElevation((View) view, (float) ((double) (Double) value));
        return;
      case "importantForAccessibility":
        manager.setImportantForAccessibility((View) view, (String) value);
        return;
      case "location":
        manager.setLocation((View) view, (ReadableMap) value);
        return;
      case "mapType":
        if (value == null) {
          manager.setMapType((View) view, (int) 0);
          return;
        }
        // The int cast truncates toward zero, so a map type of 2.9 reaches setMapType as 2.
        manager.setMapType((View) view, (int) (double) (Double) value);
        return;
      case "maxZoomLevel":
        if (value == null) {
          manager.setMaxZoomLevel((View) view, (float) 0);
          return;
        }
        manager.setMaxZoomLevel((View) view, (float) ((double) (Double) value));
        return;
      case "minZoomLevel":
        if (value == null) {
          manager.setMinZoomLevel((View) view, (float) 0);
          return;
        }
        manager.setMinZoomLevel((View) view, (float) ((double) (Double) value));
        return;
      case "nativeID":
        manager.setNativeId((View) view, (String) value);
        return;
      case "opacity":
        if (value == null) {
          // A null opacity maps to 1, which is fully opaque. Null scaleX and scaleY below likewise
          // map to 1, which means no scaling, rather than 0.
          manager.setOpacity((View) view, (float) 1);
          return;
        }
        manager.setOpacity((View) view, (float) ((double) (Double) value));
        return;
      case "renderToHardwareTextureAndroid":
        if (value == null) {
          manager.setRenderToHardwareTexture((View) view, (boolean) false);
          return;
        }
        manager.setRenderToHardwareTexture((View) view, (boolean) (Boolean) value);
        return;
      case "rotateEnabled":
        if (value == null) {
          // The manager's method really is named setRetateEnabled; the prop name is rotateEnabled.
          manager.setRetateEnabled((View) view, (boolean) false);
          return;
        }
        manager.setRetateEnabled((View) view, (boolean) (Boolean) value);
        return;
      case "rotation":
        if (value == null) {
          manager.setRotation((View) view, (float) 0);
          return;
        }
        manager.setRotation((View) view, (float) ((double) (Double) value));
        return;
      case "scaleX":
        if (value == null) {
          manager.setScaleX((View) view, (float) 1);
          return;
        }
        manager.setScaleX((View) view, (float) ((double) (Double) value));
        return;
      case "scaleY":
        if (value == null) {
          manager.setScaleY((View) view, (float) 1);
          return;
        }
        manager.setScaleY((View) view, (float) ((double) (Double) value));
        return;
      case "scrollEnabled":
        if (value == null) {
          manager.setScrollEnabled((View) view, (boolean) false);
          return;
        }
        manager.setScrollEnabled((View) view, (boolean) (Boolean) value);
        return;
      case "testID":
        manager.setTestId((View) view, (String) value);
        return;
      case "transform":
        manager.setTransform((View) view, (ReadableArray) value);
        return;
      case "translateX":
        if (value == null) {
          manager.setTranslateX((View) view, (float) 0);
          return;
        }
        manager.setTranslateX((View) view, (float) ((double) (Double) value));
        return;
      case "translateY":
        if (value == null) {
          manager.setTranslateY((View) view, (float) 0);
          return;
        }
        manager.setTranslateY((View) view, (float) ((double) (Double) value));
        return;
      case "zIndex":
        if (value == null) {
          manager.setZIndex((View) view, (float) 0);
          return;
        }
        manager.setZIndex((View) view, (float) ((double) (Double) value));
        return;
      case "zoomEnabled":
        if (value == null) {
          manager.setZoomEnabled((View) view, (boolean) false);
          return;
        }
        manager.setZoomEnabled((View) view, (boolean) (Boolean) value);
        return;
      case "zoomLevel":
        if (value == null) {
          manager.setZoomLevel((View) view, (float) 0);
          return;
        }
        manager.setZoomLevel((View) view, (float) ((double) (Double) value));
        return;
    }
    return;
  }

  /**
   * Fills the given map with each prop name and its type label. The 30 names here match the 30
   * switch cases in setProperty one for one, so a prop added to one method must also be added to
   * the other.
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
    props.put("annotations", "Array");
    // backgroundColor is labelled Color and not number, matching the ColorPropConverter path used
    // in setProperty.
    props.put("backgroundColor", "Color");
    props.put("elevation", "number");
    props.put("importantForAccessibility", "String");
    props.put("location", "Map");
    props.put("mapType", "number");
    props.put("maxZoomLevel", "number");
    props.put("minZoomLevel", "number");
    props.put("nativeID", "String");
    props.put("opacity", "number");
    props.put("renderToHardwareTextureAndroid", "boolean");
    props.put("rotateEnabled", "boolean");
    props.put("rotation", "number");
    props.put("scaleX", "number");
    props.put("scaleY", "number");
    props.put("scrollEnabled", "boolean");
    props.put("testID", "String");
    props.put("transform", "Array");
    props.put("translateX", "number");
    props.put("translateY", "number");
    props.put("zIndex", "number");
    props.put("zoomEnabled", "boolean");
    props.put("zoomLevel", "number");
  }
}
