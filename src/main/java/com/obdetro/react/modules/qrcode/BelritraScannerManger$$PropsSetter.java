/*
 * Applies each prop sent from JavaScript to a BelritraView by routing its name to the matching
 * BelritraScannerManger setter, and reports every handled name with a type label. setProperty
 * unboxes number and boolean props and substitutes a default when the value is null, while String,
 * ReadableMap and ReadableArray props are cast and passed through with null included. Both methods
 * list the same names, so adding a prop means adding it to both.
 */
package com.obdetro.react.modules.qrcode;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

public class BelritraScannerManger$$PropsSetter implements ViewManagerPropertyUpdater.ViewManagerSetter<BelritraScannerManger, BelritraView> {
  @Override
  public void setProperty(BelritraScannerManger viewManager, BelritraView view, String propName, Object value) {
    // A name that matches no case falls through the switch and is silently ignored, since there is
    // no default branch.
    switch(propName) {
      case "accessibilityActions":
        viewManager.setAccessibilityActions(view,(ReadableArray)value);
        break;
      case "accessibilityHint":
        viewManager.setAccessibilityHint(view,(String)value);
        break;
      case "accessibilityLabel":
        viewManager.setAccessibilityLabel(view,(String)value);
        break;
      case "accessibilityLiveRegion":
        viewManager.setAccessibilityLiveRegion(view,(String)value);
        break;
      case "accessibilityRole":
        viewManager.setAccessibilityRole(view,(String)value);
        break;
      // accessibilityState is routed to setViewState rather than to a setter named after the prop.
      case "accessibilityState":
        viewManager.setViewState(view,(ReadableMap)value);
        break;
      case "accessibilityValue":
        viewManager.setAccessibilityValue(view,(ReadableMap)value);
        break;
      case "backgroundColor":
        // A null color resets to 0; otherwise ColorPropConverter resolves the value using the
        // view's context and the resulting Integer is unboxed.
        viewManager.setBackgroundColor(view, value == null ? 0 : ColorPropConverter.getColor(value, view.getContext()).intValue());
        break;
      case "cameraType":
        viewManager.setCameraType(view,(String)value);
        break;
      case "elevation":
        // Numbers cross the bridge as Double and are narrowed to float, so a value of any other
        // boxed type would throw ClassCastException here; null restores 0.
        viewManager.setElevation(view, value == null ? 0f : ((Double) value).floatValue());
        break;
      case "importantForAccessibility":
        viewManager.setImportantForAccessibility(view,(String)value);
        break;
      case "logoPosition":
        viewManager.setLogoPosition(view,(ReadableMap)value);
        break;
      case "nativeID":
        viewManager.setNativeId(view,(String)value);
        break;
      case "opacity":
        // Opacity falls back to 1 instead of 0, so clearing the prop leaves the view fully visible
        // rather than hiding it.
        viewManager.setOpacity(view, value == null ? 1f : ((Double) value).floatValue());
        break;
      case "renderToHardwareTextureAndroid":
        // Boolean props fall back to false when the value is null.
        viewManager.setRenderToHardwareTexture(view, value == null ? false : ((Boolean) value).booleanValue());
        break;
      case "rotation":
        viewManager.setRotation(view, value == null ? 0f : ((Double) value).floatValue());
        break;
      case "scaleX":
        // Scale factors fall back to 1, the identity scale; a fallback of 0 would shrink the view
        // to nothing.
        viewManager.setScaleX(view, value == null ? 1f : ((Double) value).floatValue());
        break;
      case "scaleY":
        viewManager.setScaleY(view, value == null ? 1f : ((Double) value).floatValue());
        break;
      case "scanArea":
        // A null map is passed on as is, and the manager's setScanArea returns early on null,
        // keeping the previous area.
        viewManager.setScanArea(view,(ReadableMap)value);
        break;
      case "showScanArea":
        viewManager.setShowScanArea(view, value == null ? false : ((Boolean) value).booleanValue());
        break;
      case "testID":
        viewManager.setTestId(view,(String)value);
        break;
      case "torchMode":
        // A null mode reaches the manager, which returns without touching the torch.
        viewManager.setTorchMode(view,(String)value);
        break;
      case "transform":
        viewManager.setTransform(view,(ReadableArray)value);
        break;
      case "translateX":
        viewManager.setTranslateX(view, value == null ? 0f : ((Double) value).floatValue());
        break;
      case "translateY":
        viewManager.setTranslateY(view, value == null ? 0f : ((Double) value).floatValue());
        break;
      case "zIndex":
        viewManager.setZIndex(view, value == null ? 0f : ((Double) value).floatValue());
        break;
      case "zoomScaled":
        // zoomScaled keeps double precision, unlike the props narrowed to float, and null becomes
        // 0, so clearing the prop calls setZoomScaled with 0.
        viewManager.setZoomScaled(view, value == null ? 0 : ((Double) value).doubleValue());
        break;
    }
  }

  @Override
  public void getProperties(Map<String, String> props) {
    props.put("accessibilityActions","Array");
    props.put("accessibilityHint","String");
    props.put("accessibilityLabel","String");
    props.put("accessibilityLiveRegion","String");
    props.put("accessibilityRole","String");
    props.put("accessibilityState","Map");
    props.put("accessibilityValue","Map");
    props.put("backgroundColor","Color");
    props.put("cameraType","String");
    props.put("elevation","number");
    props.put("importantForAccessibility","String");
    props.put("logoPosition","Map");
    props.put("nativeID","String");
    props.put("opacity","number");
    props.put("renderToHardwareTextureAndroid","boolean");
    props.put("rotation","number");
    props.put("scaleX","number");
    props.put("scaleY","number");
    props.put("scanArea","Map");
    props.put("showScanArea","boolean");
    props.put("testID","String");
    props.put("torchMode","String");
    props.put("transform","Array");
    props.put("translateX","number");
    props.put("translateY","number");
    props.put("zIndex","number");
    props.put("zoomScaled","number");
  }
}
