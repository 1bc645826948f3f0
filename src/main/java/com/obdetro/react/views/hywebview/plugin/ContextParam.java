/*
 * Carries one call from web page JavaScript: its callback id, JSON arguments and handler name,
 * plus the bridge and WebView used to reply.
 */
package com.obdetro.react.views.hywebview.plugin;

import android.webkit.WebView;

import com.fasterxml.jackson.databind.JsonNode;
import com.obdetro.react.views.hywebview.bridge.IBridge;

public class ContextParam {
    /**
     * 用于返回结果
     */
    public String id;
    /**
     * 参数
     */
    public JsonNode data;
    /**
     * 处理jsHandlerName
     */
    public String handlerName;

    public IBridge bridge;

    public WebView webView;
}
