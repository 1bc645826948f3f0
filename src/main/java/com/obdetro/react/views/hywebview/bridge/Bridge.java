/*
 * Carries JSON messages between a WebView page and native plugins. receive parses text from the
 * page and does one of two things: it completes a pending native request found in mNotifies by
 * responseId, or it passes a ContextParam holding this bridge to PluginManager. sendTo, requestTo
 * and response serialise outgoing data into a javascript: URL that calls
 * WebViewJavascriptBridge._android2js and post the load to the main thread. requestTo also
 * registers its listener under a newly generated callbackId, so that a later reply can find it.
 */
package com.obdetro.react.views.hywebview.bridge;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obdetro.react.views.hywebview.beans.Android2JsParam;
import com.obdetro.react.views.hywebview.beans.Js2AndroidParam;
import com.obdetro.react.views.hywebview.plugin.ContextParam;
import com.obdetro.react.views.hywebview.plugin.INativeResponse;
import com.obdetro.react.views.hywebview.plugin.PluginManager;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.ObjectMapperProvider;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class Bridge implements IBridge {

    private static final String TAG = "Bridge";

    /**
     * Ids created on the native side are this prefix followed by a random UUID.
     */
    private static final String ID_PREFIX = "native";

    private PluginManager mPluginManager;

    /**
     * Every loadUrl call is posted through this main-looper handler, so the public methods can be
     * called from any thread while the WebView is only touched on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds pending requestTo listeners keyed by callbackId. Entries are added inside a posted
     * main-thread runnable and removed in receive. An entry stays until a reply with a matching
     * responseId arrives.
     */
    private Map<String, INativeResponse> mNotifies = new ConcurrentHashMap<>();

    public Bridge(PluginManager pluginManager) {
        mPluginManager = pluginManager;
    }

    @Override
    public void receive(WebView webView, String string) {
        try {
            ContextParam contextParam = new ContextParam();

            // A parse failure raises an IOException that is only logged below, so malformed text
            // is dropped without any reply.
            Js2AndroidParam js2AndroidParam = ObjectMapperProvider.getObjectMapper().readValue(string, Js2AndroidParam.class);
            // A non-empty responseId marks a reply. The pending listener is removed, not just
            // read, so it is notified at most once, and a repeated reply with the same id goes to
            // the plugin manager instead.
            if (!TextUtils.isEmpty(js2AndroidParam.responseId)) {
                // 请求响应：取出对应的响应器并通知
                INativeResponse nativeResponse = mNotifies.remove(js2AndroidParam.responseId);
                if (nativeResponse != null) {
                    nativeResponse.receive(js2AndroidParam.responseData);
                } else {
                    // 没有预先登记的响应器，交给 plugin 处理
                    contextParam.id = js2AndroidParam.responseId;
                    contextParam.data = js2AndroidParam.responseData;
                    contextParam.handlerName = js2AndroidParam.handlerName;
                    contextParam.webView = webView;
                    contextParam.bridge = this;

                    // A reply that has no registered listener, such as a reply to sendTo, reaches
                    // plugins with the responseId as its id and responseData as its data.
                    mPluginManager.receiveMessage(contextParam);
                }
            } else {
                // 请求，告诉 plugin handler name，data + 回调的 callbackId
                contextParam.id = js2AndroidParam.callbackId;
                // For a request, the page's callbackId becomes the id; when that id is passed to
                // response, it becomes the responseId of the reply.
                contextParam.data = js2AndroidParam.data;
                contextParam.webView = webView;
                contextParam.handlerName = js2AndroidParam.handlerName;
                contextParam.bridge = this;

                mPluginManager.receiveMessage(contextParam);
            }

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * A callbackId is generated and sent, but no listener is registered, so any reply takes the
     * plugin path in receive.
     */
    @Override
    public void sendTo(WebView webView, String handlerName, Android2JsParam.BaseData data) {
        try {
            String callbackId = ID_PREFIX + UUID.randomUUID().toString();
            Android2JsParam android2JsParam = BridgeData.requestJson(handlerName, callbackId, data);
            String invokeUrl = getInvokeJsString(ObjectMapperProvider.getObjectMapper().writeValueAsString(android2JsParam));
            // Serialisation runs on the caller's thread; only the URL load is posted.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.loadUrl(invokeUrl);
                    }
                }
            });
        } catch (JsonProcessingException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Works from plain org.json rather than the Jackson beans. Only the ready URL string is posted
     * to the main thread.
     */
    @Override
    public void response(String id, boolean success, int errcode, String errmsg, JSONObject data, WebView webView) {

        // android 回应 js 的，要根据返回的处理结果，构建返回数据
        JSONObject json = success ? BridgeData.responseSuccess(id, data) : BridgeData.responseFail(id, errcode, errmsg, data);

        // A success reply carries ret true and data, and a failure reply adds errcode and errmsg;
        // both are built by BridgeData.
        String url = getInvokeJsString(json.toString());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.loadUrl(url);
                }
            }
        });

    }

    /**
     * 异步请求JS
     */
    @Override
    public void requestTo(String handlerName, WebView webView, INativeResponse listener, Android2JsParam.BaseData data) {
        try {
            // The generated callbackId is both sent to JS and used as the mNotifies key, so the
            // page must echo it back as responseId.
            String callbackId = ID_PREFIX + UUID.randomUUID().toString();
            Android2JsParam android2JsParam = BridgeData.requestJson(handlerName, callbackId, data);
            String invokeUrl = getInvokeJsString(ObjectMapperProvider.getObjectMapper().writeValueAsString(android2JsParam));
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(invokeUrl);

                    // 加入请求池，等待 response
                    if (listener != null) {
                        // The listener is started and registered in the same main-thread run,
                        // right after loadUrl. With a null listener, this method behaves like
                        // sendTo.
                        listener.start();
                        mNotifies.put(callbackId, listener);
                    }
                }
            });

        } catch (JsonProcessingException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Produces a URL such as javascript:WebViewJavascriptBridge._android2js('{"a":1}'), which
     * places the message inside a single-quoted JS literal.
     */
    private String getInvokeJsString(String message) {
        return "javascript:WebViewJavascriptBridge._android2js"
                + String.format("('%s')", doubleEscapeString(message));
    }

    /**
     * Escapes backslash, single quote, LF, CR and form feed so the text survives as a
     * single-quoted JS string. For example, it's becomes it\'s, and a JSON \" becomes \\" so that
     * JS decodes it back to \". Null or empty input is returned unchanged.
     */
    private String doubleEscapeString(String javascript) {
        if (TextUtils.isEmpty(javascript)) {
            return javascript;
        }
        int length = javascript.length();
        // Doubling the length covers the worst case, where every character gains a backslash.
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            char c = javascript.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
