/*
 * Contract for the JS bridge: receive handles page messages, sendTo and requestTo start
 * native-to-JS calls, requestTo takes a listener for the reply, and response answers a JS request
 * by its id.
 */
package com.obdetro.react.views.hywebview.bridge;

import android.webkit.WebView;

import com.obdetro.react.views.hywebview.beans.Android2JsParam;
import com.obdetro.react.views.hywebview.plugin.INativeResponse;

import org.json.JSONObject;

public interface IBridge {

    void receive(WebView webView, String string);

    void sendTo(WebView webView, String handlerName, Android2JsParam.BaseData data);

    void response(String id, boolean success, int errcode, String errmsg, JSONObject data, WebView webView);

    /**
     * Bridge's implementation names this first parameter handlerName and uses it as the JS handler
     * to call.
     */
    void requestTo(String id, WebView webView, INativeResponse listener, Android2JsParam.BaseData data);
}
