/*
 * Holds the identifier strings that name the bridges used for WebView interaction.
 */
package com.obdetro.react.views.hywebview.constants;

public class HyConstants {

    /**
     * 与webview交互标识
     */
    public static final String WEBVIEW_JS_BRIDGE="WebViewJavascriptBridge"; // 标识

    public static final String WEBVIEW_GARRONIX_BRIDGE="GarronixRNXBridge"; // 标识
}
