/*
 * Maps React prop names to setter calls on VideoPlayerViewManager for an RNXVideoView.
 * getProperties advertises each prop name with its value type. setProperty dispatches on the same
 * names, casting each incoming value and substituting a default when the value is null, which
 * happens when a prop is removed. fillMode is the one prop specific to the video view. The rest
 * are general view and accessibility props handled by the manager's inherited setters.
 */
package com.garronix.react.modules.videoplayer;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

public class VideoPlayerViewManager$$PropsSetter implements ViewManagerPropertyUpdater.ViewManagerSetter<VideoPlayerViewManager, RNXVideoView> {
    @Override
    public void getProperties(Map<String, String> props) {
        // Each key here must also appear as a case in setProperty, or the prop is advertised but
        // its updates are dropped. The type strings describe the JavaScript-side value.
        props.put("opacity", "number");
        props.put("translateY", "number");
        props.put("accessibilityActions", "Array");
        props.put("fillMode", "String");
        props.put("elevation", "number");
        props.put("accessibilityHint", "String");
        props.put("transform", "Array");
        props.put("accessibilityRole", "String");
        props.put("scaleY", "number");
        props.put("zIndex", "number");
        props.put("backgroundColor", "Color");
        props.put("rotation", "number");
        props.put("accessibilityLiveRegion", "String");
        props.put("translateX", "number");
        props.put("nativeID", "String");
        props.put("renderToHardwareTextureAndroid", "boolean");
        props.put("accessibilityValue", "Map");
        props.put("scaleX", "number");
        props.put("accessibilityState", "Map");
        props.put("importantForAccessibility", "String");
        props.put("testID", "String");
        props.put("accessibilityLabel", "String");
    }

    @Override
    public void setProperty(VideoPlayerViewManager manager, RNXVideoView node, String propName, Object value) {
        // A name with no matching case falls through and is ignored, because the switch has no
        // default branch.
        switch (propName) {
            case "opacity":
                // Numeric props arrive as Double and are narrowed with floatValue. On null,
                // opacity resets to 1, matching the scaleX and scaleY defaults, while translation,
                // elevation, zIndex and rotation reset to 0.
                manager.setOpacity(node, value != null ? ((Double) value).floatValue() : 1.f);
                break;
            case "translateY":
                manager.setTranslateY(node, value != null ? ((Double) value).floatValue() : 0.f);
                break;
            case "accessibilityActions":
                manager.setAccessibilityActions(node, (ReadableArray) value);
                break;
            case "fillMode":
                // Null is passed through unchanged. RNXVideoView.applyFileMode then returns early,
                // so clearing fillMode stops refitting rather than restoring ASPECT.
                manager.setFillMode(node, (String) value);
                break;
            case "elevation":
                manager.setElevation(node, value != null ? ((Double) value).floatValue() : 0.f);
                break;
            case "accessibilityHint":
                manager.setAccessibilityHint(node, (String) value);
                break;
            case "transform":
                manager.setTransform(node, (ReadableArray) value);
                break;
            case "accessibilityRole":
                manager.setAccessibilityRole(node, (String) value);
                break;
            case "scaleY":
                manager.setScaleY(node, value != null ? ((Double) value).floatValue() : 1.f);
                break;
            case "zIndex":
                manager.setZIndex(node, value != null ? ((Double) value).floatValue() : 0.f);
                break;
            case "backgroundColor":
                // ColorPropConverter resolves the value using the view's own context; null gives
                // 0, which as an ARGB int is fully transparent.
                manager.setBackgroundColor(node, value != null ? ColorPropConverter.getColor(value, node.getContext()) : 0);
                break;
            case "rotation":
                manager.setRotation(node, value != null ? ((Double) value).floatValue() : 0.f);
                break;
            case "accessibilityLiveRegion":
                manager.setAccessibilityLiveRegion(node, (String) value);
                break;
            case "translateX":
                manager.setTranslateX(node, value != null ? ((Double) value).floatValue() : 0.f);
                break;
            case "nativeID":
                manager.setNativeId(node, (String) value);
                break;
            case "renderToHardwareTextureAndroid":
                // Null becomes false, so removing the prop turns hardware-texture rendering off.
                manager.setRenderToHardwareTexture(node, value != null ? (boolean) value : false);
                break;
            case "accessibilityValue":
                manager.setAccessibilityValue(node, (ReadableMap) value);
                break;
            case "scaleX":
                manager.setScaleX(node, value != null ? ((Double) value).floatValue() : 1.f);
                break;
            case "accessibilityState":
                // accessibilityState is routed to setViewState, not to a setter with a matching
                // name.
                manager.setViewState(node, (ReadableMap) value);
                break;
            case "importantForAccessibility":
                manager.setImportantForAccessibility(node, (String) value);
                break;
            case "testID":
                manager.setTestId(node, (String) value);
                break;
            case "accessibilityLabel":
                manager.setAccessibilityLabel(node, (String) value);
                break;
        }
    }
}
