/*
 * Forwards a JavaScript bridge call to React Native as an RNXWebViewCallback device event. When
 * the call has a callback id, it also registers a callback on the HyWebView that turns the later
 * React Native reply into a bridge response. The event carries the view id as reactTag, the
 * handler name, the callback id and the converted arguments. A reply whose errorCode is a nonzero
 * number becomes an error response with its errorMsg; any other reply is a success that carries
 * the reply as JSON.
 */
package com.obdetro.react.views.hywebview.plugin;

import android.text.TextUtils;
import android.webkit.WebView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.fasterxml.jackson.databind.JsonNode;
import com.obdetro.react.utils.JsonUtils;
import com.obdetro.react.utils.OptionalRunnable;
import com.obdetro.react.views.hywebview.HyWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RN 插件，把 js 的调用转发给 RN 处理
 */
public class RNPlugin implements HyPlugin {

    // 错误码参数名
    private static final String ERROR_CODE = "errorCode";
    // 错误信息参数名
    private static final String ERROR_STRING = "errorMsg";

    @Override
    public void receiveJsMsg(final JSResponse response, String handlerName) {
        final WebView webView = response.getContextParam().webView;
        // Only a HyWebView supplies the React context and the callback registry, so a call from
        // any other view gets no reply.
        if (webView == null || !(webView instanceof HyWebView)) {
            return;
        }
        // The view id lets the React Native listener tell which web view raised the event.
        int reactTag = webView.getId();
        final HyWebView hyWebView = (HyWebView) webView;
        ReactContext reactContext = hyWebView.getReactContext();
        if (reactContext == null) {
            return;
        }
        String callbackId = response.getContextParam().id;
        JsonNode data = response.getContextParam().data;
        // 注册回调
        if (!TextUtils.isEmpty(callbackId)) {
            // Without a callback id no reply is sent back, so only the event is emitted.
            hyWebView.registerCallback(callbackId, new OptionalRunnable<ReadableMap>() {
                @Override
                public void run(ReadableMap msg) {
                    JSONObject jsonObj = null;
                    try {
                        // A conversion failure answers with ERR_CODE_JSON_ERROR and skips the
                        // errorCode check.
                        jsonObj = JsonUtils.convertMapToJson(msg);
                    } catch (JSONException e) {
                        response.error(JSResponse.ERR_CODE_JSON_ERROR, "转换失败", null);
                        return;
                    }
                    // 如果 msg 有 errorCode 字段且 errorCode 不为 0 则当做本次操作失败
                    if (msg != null && msg.hasKey(ERROR_CODE) &&
                            msg.getType(ERROR_CODE) == ReadableType.Number &&
                            msg.getInt(ERROR_CODE) != 0) {
                        // Example: {errorCode: 3, errorMsg: "x"} gives error code 3 with message
                        // x, while errorCode 0 or a non-number errorCode is treated as success.
                        int errorCode = msg.getInt(ERROR_CODE);
                        String errorMsg = null;
                        // errorMsg is used only when it is a string; otherwise the message stays
                        // null.
                        if (msg.hasKey(ERROR_STRING) && msg.getType(ERROR_STRING) == ReadableType.String) {
                            errorMsg = msg.getString(ERROR_STRING);
                        }
                        response.error(errorCode, errorMsg, jsonObj);
                    } else {
                        response.success(jsonObj);
                    }
                }
            });
        }

        // The callback is registered before this emit, so it is in place before React Native sees
        // the event.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("RNXWebViewCallback", getEventData(reactTag, handlerName, callbackId, data));
    }

    /**
     * 生成暴露给 RN 的参数
     * @param reactTag
     * @param handlerName
     * @param callbackId
     * @param data
     * @return
     */
    private WritableMap getEventData(int reactTag, String handlerName, String callbackId, JsonNode data) {
        WritableMap eventDataMap = Arguments.createMap();
        eventDataMap.putInt("reactTag", reactTag);
        eventDataMap.putString("handlerName", handlerName);
        eventDataMap.putString("callbackId", callbackId);
        // "parameter" is left out entirely when the call carried no data.
        if (data != null) {
            eventDataMap.putMap("parameter", JsonUtils.convertJsonToMap(data));
        }
        return eventDataMap;
    }

    /**
     * No setup or teardown is needed, though PluginManager still calls these on creation and on
     * destroy.
     */
    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {

    }
}
