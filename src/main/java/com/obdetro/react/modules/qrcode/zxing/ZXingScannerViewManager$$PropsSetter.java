/*
 * Applies React prop updates for the scanner view by matching the prop name to a
 * ZXingScannerViewManager setter and casting the raw value to that setter's parameter type.
 * getProperties reports the same 26 names with their type labels.
 */
package com.obdetro.react.modules.qrcode.zxing;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

/**
 * Both methods must list the same names: a name present only in getProperties is advertised but
 * never applied, and a name present only in setProperty is applied but never advertised.
 */
public class ZXingScannerViewManager$$PropsSetter implements ViewManagerPropertyUpdater.ViewManagerSetter<ZXingScannerViewManager, ZXingScannerView> {

    @Override
    public void setProperty(ZXingScannerViewManager manager, ZXingScannerView view, String name, Object value) {
        // A name that matches no case falls through the switch and is ignored.
        switch (name) {
            case "accessibilityActions":
                manager.setAccessibilityActions(view, (ReadableArray) value);
                return;

            case "accessibilityHint":
                manager.setAccessibilityHint(view, (String) value);
                return;

            case "accessibilityLabel":
                manager.setAccessibilityLabel(view, (String) value);
                return;

            case "accessibilityLiveRegion":
                manager.setAccessibilityLiveRegion(view, (String) value);
                return;

            case "accessibilityRole":
                manager.setAccessibilityRole(view, (String) value);
                return;

            case "accessibilityState":
                // accessibilityState is applied through setViewState, whose name differs from the
                // prop's.
                manager.setViewState(view, (ReadableMap) value);
                return;

            case "accessibilityValue":
                manager.setAccessibilityValue(view, (ReadableMap) value);
                return;

            case "backgroundColor":
                // A null value, meaning the prop was removed, resets the color to 0, which is
                // transparent; any other value is resolved by ColorPropConverter using the view's
                // context.
                manager.setBackgroundColor(view, value != null ? ColorPropConverter.getColor(value, view.getContext()) : 0);
                return;

            case "cameraType":
                manager.setCameraType(view, (String) value);
                return;

            case "elevation":
                // Numbers arrive as Double and are narrowed to float; null restores the default, 0
                // here.
                manager.setElevation(view, value != null ? ((Double) value).floatValue() : 0f);
                return;

            case "importantForAccessibility":
                manager.setImportantForAccessibility(view, (String) value);
                return;

            case "logoPosition":
                manager.setLogoPosition(view, (ReadableMap) value);
                return;

            case "nativeID":
                manager.setNativeId(view, (String) value);
                return;

            case "opacity":
                // Opacity defaults to 1, fully opaque, when the prop is cleared.
                manager.setOpacity(view, value != null ? ((Double) value).floatValue() : 1f);
                return;

            case "renderToHardwareTextureAndroid":
                // A cleared flag falls back to false.
                manager.setRenderToHardwareTexture(view, value != null ? (boolean) value : false);
                return;

            case "rotation":
                manager.setRotation(view, value != null ? ((Double) value).floatValue() : 0f);
                return;

            case "scaleX":
                // Scales default to 1, meaning no scaling, when cleared.
                manager.setScaleX(view, value != null ? ((Double) value).floatValue() : 1f);
                return;

            case "scaleY":
                manager.setScaleY(view, value != null ? ((Double) value).floatValue() : 1f);
                return;

            case "scanArea":
                // The map is passed as is; the manager ignores a null map.
                manager.setScanArea(view, (ReadableMap) value);
                return;

            case "testID":
                manager.setTestId(view, (String) value);
                return;

            case "torchMode":
                manager.setTorchMode(view, (String) value);
                return;

            case "transform":
                manager.setTransform(view, (ReadableArray) value);
                return;

            case "translateX":
                manager.setTranslateX(view, value != null ? ((Double) value).floatValue() : 0f);
                return;

            case "translateY":
                manager.setTranslateY(view, value != null ? ((Double) value).floatValue() : 0f);
                return;

            case "zIndex":
                manager.setZIndex(view, value != null ? ((Double) value).floatValue() : 0f);
                return;

            case "zoomScaled":
                // zoomScaled keeps double precision, unlike the float props above; null gives 0.
                manager.setZoomScaled(view, value != null ? ((Double) value).doubleValue() : 0);
                return;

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
        props.put("testID","String");
        props.put("torchMode","String");
        props.put("transform","Array");
        props.put("translateX","number");
        props.put("translateY","number");
        props.put("zIndex","number");
        props.put("zoomScaled","number");
    }



}
