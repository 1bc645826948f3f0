/*
 * Routes React Native prop updates for the PDF view manager to the manager's setter methods, keyed
 * by prop name. setProperty casts each raw bridge value to the type its setter takes. For number
 * and boolean props it substitutes a default when the value is null, so a cleared prop resets the
 * view instead of failing on unboxing. Object-typed props such as strings, arrays and maps are
 * passed through unchanged, null included. getProperties lists the same 22 keys with a type name
 * for each, so the names declared there and the cases handled here must be kept in step when a
 * prop is added or removed.
 */
package com.obdetro.react.views.RNXPDFView;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;
import com.github.barteksc.pdfviewer.PDFView;

import java.util.Map;

public class RNXPDFView$$PropsSetter implements ViewManagerPropertyUpdater.ViewManagerSetter<RNXPDFView, PDFView> {
    @Override
    public void setProperty(RNXPDFView manager, PDFView pdfView, String key, Object value) {
        // Matching is exact and case-sensitive on the key string; a key with no case reaches the
        // default branch and is dropped without any error.
        switch(key) {
            case "accessibilityActions":
                manager.setAccessibilityActions(pdfView, (ReadableArray) value);
                break;

            case "accessibilityHint":
                manager.setAccessibilityHint(pdfView, (String) value);
                break;

            case "accessibilityLabel":
                manager.setAccessibilityLabel(pdfView, (String) value);
                break;

            case "accessibilityLiveRegion":
                manager.setAccessibilityLiveRegion(pdfView, (String) value);
                break;

            case "accessibilityRole":
                manager.setAccessibilityRole(pdfView, (String) value);
                break;

            case "accessibilityState":
                // This key is handled by setViewState rather than by a setter named after the key.
                manager.setViewState(pdfView, (ReadableMap) value);
                break;

            case "accessibilityValue":
                manager.setAccessibilityValue(pdfView, (ReadableMap) value);
                break;

            case "backgroundColor":
                // A null color becomes 0, which as an Android ARGB int is fully transparent.
                // Otherwise ColorPropConverter resolves the value against the view's own context.
                manager.setBackgroundColor(pdfView,  (value == null) ? 0 : ColorPropConverter.getColor(value, pdfView.getContext()));
                break;

            case "elevation":
                // The bridge delivers numbers as Double, so a value of any other boxed type here
                // would throw ClassCastException. Null resets elevation to 0f.
                manager.setElevation(pdfView,  (value == null) ? 0f : ((Double) value).floatValue());
                break;

            case "fileURL":
                // Null or empty strings are passed on as they are; setFileURL reports them as an
                // error instead of loading anything.
                manager.setFileURL(pdfView, (String) value);
                break;

            case "importantForAccessibility":
                manager.setImportantForAccessibility(pdfView, (String) value);
                break;

            case "nativeID":
                manager.setNativeId(pdfView, (String) value);
                break;

            case "opacity":
                // Opacity falls back to 1f, fully opaque, and the two scale props below fall back
                // to 1f as well. The remaining numeric props fall back to 0f.
                manager.setOpacity(pdfView,  (value == null) ? 1f : ((Double) value).floatValue());
                break;

            case "renderToHardwareTextureAndroid":
                // The explicit false for null avoids a NullPointerException from unboxing a null
                // Boolean.
                manager.setRenderToHardwareTexture(pdfView,  (value == null) ? false : (Boolean) value);
                break;

            case "rotation":
                manager.setRotation(pdfView,  (value == null) ? 0f : ((Double) value).floatValue());
                break;

            case "scaleX":
                manager.setScaleX(pdfView,  (value == null) ? 1f : ((Double) value).floatValue());
                break;

            case "scaleY":
                manager.setScaleY(pdfView,  (value == null) ? 1f : ((Double) value).floatValue());
                break;

            case "testID":
                manager.setTestId(pdfView, (String) value);
                break;

            case "transform":
                manager.setTransform(pdfView, (ReadableArray) value);
                break;

            case "translateX":
                manager.setTranslateX(pdfView,  (value == null) ? 0f : ((Double) value).floatValue());
                break;

            case "translateY":
                manager.setTranslateY(pdfView,  (value == null) ? 0f : ((Double) value).floatValue());
                break;

            case "zIndex":
                manager.setZIndex(pdfView,  (value == null) ? 0f : ((Double) value).floatValue());
                break;

            default: break;
        }
    }

    @Override
    public void getProperties(Map<String, String> out) {
        out.put("accessibilityActions", "Array");
        out.put("accessibilityHint", "String");
        out.put("accessibilityLabel", "String");
        out.put("accessibilityLiveRegion", "String");
        out.put("accessibilityRole", "String");
        out.put("accessibilityState", "Map");
        out.put("accessibilityValue", "Map");
        out.put("backgroundColor", "Color");
        out.put("elevation", "number");
        out.put("fileURL", "String");
        out.put("importantForAccessibility", "String");
        out.put("nativeID", "String");
        out.put("opacity", "number");
        out.put("renderToHardwareTextureAndroid", "boolean");
        out.put("rotation", "number");
        out.put("scaleX", "number");
        out.put("scaleY", "number");
        out.put("testID", "String");
        out.put("transform", "Array");
        out.put("translateX", "number");
        out.put("translateY", "number");
        out.put("zIndex", "number");
    }
}
