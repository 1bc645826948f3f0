/*
 * Maps prop names from JavaScript to typed setter calls on WebLoginViewManager for a LoginView,
 * and reports the type of each prop. setProperty switches on the name and casts the raw value to
 * the type its setter takes. When a primitive prop is cleared to null, it passes a default
 * instead. getProperties lists the same names with type labels for the property updater, so a prop
 * added to one method has to be added to the other.
 */
package com.evsafen.lib.login.modules;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;
import com.evsafen.lib.login.LoginView;

import java.util.Map;

/**
 * Auto generated {@link ViewManagerPropertyUpdater.ViewManagerSetter} for {@link WebLoginViewManager} to be reused
 * in other classes.
 *
 * @see com.facebook.react.processing.ReactPropProcessor
 */
public class WebLoginViewManager$$PropsSetter implements ViewManagerPropertyUpdater.ViewManagerSetter<WebLoginViewManager, LoginView> {

    @Override
    public void setProperty(WebLoginViewManager manager, LoginView view, String name, Object value)
    {
        // Unknown names reach the default branch and are ignored, so a misspelled prop from JS has
        // no effect.
        switch (name)
        {
            case "accessibilityActions":
                manager.setAccessibilityActions(view, (ReadableArray) value);
                break;
            case "accessibilityHint":
                manager.setAccessibilityHint(view, (String) value);
                break;
            case "accessibilityLabel":
                manager.setAccessibilityLabel(view, (String) value);
                break;
            case "accessibilityLiveRegion":
                manager.setAccessibilityLiveRegion(view, (String) value);
                break;
            case "accessibilityRole":
                manager.setAccessibilityRole(view, (String) value);
                break;
            case "accessibilityState":
                // The accessibilityState prop goes to setViewState, not to a setter of the same
                // name.
                manager.setViewState(view, (ReadableMap) value);
                break;
            case "accessibilityValue":
                manager.setAccessibilityValue(view, (ReadableMap) value);
                break;
            case "backgroundColor":
                // Color values go through ColorPropConverter, which needs the view's context to
                // resolve them; a cleared color becomes 0, which is fully transparent in ARGB.
                manager.setBackgroundColor(view, value != null ? ((Integer) ColorPropConverter.getColor(value, view.getContext())).intValue() : 0);
                break;
            case "elevation":
                // Numbers from the bridge arrive as Double and are narrowed to float; clearing
                // elevation resets it to 0.
                manager.setElevation(view, value != null ? ((Double) value).floatValue() : 0.0f);
                break;
            case "importantForAccessibility":
                manager.setImportantForAccessibility(view, (String) value);
                break;
            case "loginParams":
                // loginParams, url and urlAndLoginParams are the login-specific props handled by
                // WebLoginViewManager; the others are the base view props.
                manager.setLoginParams(view, (ReadableMap) value);
                break;
            case "nativeID":
                manager.setNativeId(view, (String) value);
                break;
            case "opacity":
                // Opacity resets to 1 rather than 0, so clearing the prop shows the view again
                // instead of hiding it.
                manager.setOpacity(view, value != null ? ((Double) value).floatValue() : 1.0f);
                break;
            case "renderToHardwareTextureAndroid":
                // A cleared value turns hardware texture rendering off.
                manager.setRenderToHardwareTexture(view, value != null ? ((Boolean) value).booleanValue() : false);
                break;
            case "rotation":
                manager.setRotation(view, value != null ? ((Double) value).floatValue() : 0.0f);
                break;
            case "scaleX":
                // Scale resets to 1, the untransformed size; a 0 default would shrink the view to
                // nothing.
                manager.setScaleX(view, value != null ? ((Double) value).floatValue() : 1.0f);
                break;
            case "scaleY":
                manager.setScaleY(view, value != null ? ((Double) value).floatValue() : 1.0f);
                break;
            case "testID":
                manager.setTestId(view, (String) value);
                break;
            case "transform":
                manager.setTransform(view, (ReadableArray) value);
                break;
            case "translateX":
                manager.setTranslateX(view, value != null ? ((Double) value).floatValue() : 0.0f);
                break;
            case "translateY":
                manager.setTranslateY(view, value != null ? ((Double) value).floatValue() : 0.0f);
                break;
            case "url":
                manager.setUrl(view, (String) value);
                break;
            case "urlAndLoginParams":
                // Unlike the separate url and loginParams props, this prop also opens the login
                // page in its setter.
                manager.setUrlAndLoginParams(view, (ReadableMap) value);
                break;
            case "zIndex":
                manager.setZIndex(view, value != null ? ((Double) value).floatValue() : 0.0f);
                break;
            default:
                return;
        }
    }

    /**
     * The labels name the JS-side type of each prop, matching the casts in setProperty: for
     * example, "number" props are read as Double there.
     */
    @Override
    public void getProperties(Map<String, String> output)
    {
        output.put("accessibilityActions", "Array");
        output.put("accessibilityHint", "String");
        output.put("accessibilityLabel", "String");
        output.put("accessibilityLiveRegion", "String");
        output.put("accessibilityRole", "String");
        output.put("accessibilityState", "Map");
        output.put("accessibilityValue", "Map");
        output.put("backgroundColor", "Color");
        output.put("elevation", "number");
        output.put("importantForAccessibility", "String");
        output.put("loginParams", "Map");
        output.put("nativeID", "String");
        output.put("opacity", "number");
        output.put("renderToHardwareTextureAndroid", "boolean");
        output.put("rotation", "number");
        output.put("scaleX", "number");
        output.put("scaleY", "number");
        output.put("testID", "String");
        output.put("transform", "Array");
        output.put("translateX", "number");
        output.put("translateY", "number");
        output.put("url", "String");
        output.put("urlAndLoginParams", "Map");
        output.put("zIndex", "number");
    }

}
