/*
 * Applies React props to a barcode view by name, routing each one to a BarcodeGenManager setter.
 * setProperty casts each bridge value to the setter's type. Numbers arrive as Double and are
 * narrowed to float. A null value becomes a default: 0, or 1 for opacity and the two scale
 * factors, and false for booleans. The barcode props codeContent, codeType, width, height and
 * scale reach the manager's own setters. The others go to the generic view setters the manager
 * inherits. getProperties publishes the same names with their type labels, so the two methods must
 * stay in step.
 */
package com.obdetro.react.modules.qrcode;

import com.facebook.react.bridge.ColorPropConverter;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.Map;

public class BarcodeGenManager$$PropsSetter implements ViewManagerPropertyUpdater.ViewManagerSetter<BarcodeGenManager, BarCodeImageView> {

    @Override
    public void setProperty(BarcodeGenManager manager, BarCodeImageView view, String name, Object value) {
		// A name with no matching case is ignored without any error.
		switch (name) {
			case "accessibilityActions": {
				manager.setAccessibilityActions(view, (ReadableArray) value);
				break;
			}
			case "accessibilityHint": {
				manager.setAccessibilityHint(view, (String) value);
				break;
			}
			case "accessibilityLabel": {
				manager.setAccessibilityLabel(view, (String) value);
				break;
			}
			case "accessibilityLiveRegion": {
				manager.setAccessibilityLiveRegion(view, (String) value);
				break;
			}
			case "accessibilityRole": {
				manager.setAccessibilityRole(view, (String) value);
				break;
			}
			case "accessibilityState": {
				// accessibilityState is routed to setViewState, not to a setter named after the
				// prop.
				manager.setViewState(view, (ReadableMap) value);
				break;
			}
			case "accessibilityValue": {
				manager.setAccessibilityValue(view, (ReadableMap) value);
				break;
			}
			case "backgroundColor": {
				// The color is resolved against the view's context. A null value becomes 0, which
				// is fully transparent.
				manager.setBackgroundColor(view, value != null ? ColorPropConverter.getColor(value, view.getContext()).intValue() : 0);
				break;
			}
			case "codeContent": {
				// A null content passes through here, and the manager ignores it, so the view
				// keeps its previous content.
				manager.setContent(view, (String) value);
				break;
			}
			case "codeType": {
				manager.setCodeType(view, (String) value);
				break;
			}
			case "elevation": {
				manager.setElevation(view, value != null ? ((Double) value).floatValue() : 0f);
				break;
			}
			case "height": {
				// Routed to setHight, which skips 0. A null height therefore becomes 0f and leaves
				// the previous pixel height in place.
				manager.setHight(view, value != null ? ((Double) value).floatValue() : 0f);
				break;
			}
			case "importantForAccessibility": {
				manager.setImportantForAccessibility(view, (String) value);
				break;
			}
			case "nativeID": {
				manager.setNativeId(view, (String) value);
				break;
			}
			case "opacity": {
				// A null opacity becomes 1, which is fully opaque, not 0.
				manager.setOpacity(view, value != null ? ((Double) value).floatValue() : 1f);
				break;
			}
			case "renderToHardwareTextureAndroid": {
				manager.setRenderToHardwareTexture(view, value != null ? ((Boolean) value).booleanValue() : false);
				break;
			}
			case "rotation": {
				manager.setRotation(view, value != null ? ((Double) value).floatValue() : 0f);
				break;
			}
			case "scale": {
				// A null value becomes false, and that is still passed on, so the view is marked
				// dirty even though scale did not change.
				manager.setScale(view, value != null ? ((Boolean) value).booleanValue() : false);
				break;
			}
			case "scaleX": {
				// Scale factors default to 1, the identity, so clearing the prop restores normal
				// size.
				manager.setScaleX(view, value != null ? ((Double) value).floatValue() : 1f);
				break;
			}
			case "scaleY": {
				manager.setScaleY(view, value != null ? ((Double) value).floatValue() : 1f);
				break;
			}
			case "testID": {
				manager.setTestId(view, (String) value);
				break;
			}
			case "transform": {
				manager.setTransform(view, (ReadableArray) value);
				break;
			}
			case "translateX": {
				manager.setTranslateX(view, value != null ? ((Double) value).floatValue() : 0f);
				break;
			}
			case "translateY": {
				manager.setTranslateY(view, value != null ? ((Double) value).floatValue() : 0f);
				break;
			}
			case "width": {
				// Like height, a null width becomes 0f, which setWidth ignores.
				manager.setWidth(view, value != null ? ((Double) value).floatValue() : 0f);
				break;
			}
			case "zIndex": {
				manager.setZIndex(view, value != null ? ((Double) value).floatValue() : 0f);
				break;
			}
		}
    }

    @Override
    public void getProperties(Map<String, String> props) {
		// Each label here describes the cast used in setProperty. For example, "Color" marks
		// backgroundColor as a value that goes through ColorPropConverter.
		props.put("accessibilityActions", "Array");
		props.put("accessibilityHint", "String");
		props.put("accessibilityLabel", "String");
		props.put("accessibilityLiveRegion", "String");
		props.put("accessibilityRole", "String");
		props.put("accessibilityState", "Map");
		props.put("accessibilityValue", "Map");
		props.put("backgroundColor", "Color");
		props.put("codeContent", "String");
		props.put("codeType", "String");
		props.put("elevation", "number");
		props.put("height", "number");
		props.put("importantForAccessibility", "String");
		props.put("nativeID", "String");
		props.put("opacity", "number");
		props.put("renderToHardwareTextureAndroid", "boolean");
		props.put("rotation", "number");
		props.put("scale", "boolean");
		props.put("scaleX", "number");
		props.put("scaleY", "number");
		props.put("testID", "String");
		props.put("transform", "Array");
		props.put("translateX", "number");
		props.put("translateY", "number");
		props.put("width", "number");
		props.put("zIndex", "number");
    }
}
