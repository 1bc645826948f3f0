/*
 * Wraps one call's ContextParam and sends its reply through that call's bridge, addressed by the
 * call id and WebView. success always sends code -10000 with an empty message and ok set to true.
 * error sends a code chosen by the caller with ok set to false.
 */
package com.obdetro.react.views.hywebview.plugin;

import org.json.JSONObject;

public class JSResponse {

    public static final int SUCCESS_CODE = -10000;
    /**
     * js参数解析错误码
     */
    public static final int ERR_CODE_JSON_ERROR = -10001;

    public static final int ERR_CODE_PARAM_ERROR = -10002;

    private ContextParam contextParam = null;

    public JSResponse(final ContextParam data) {
        this.contextParam = data;
    }

    public ContextParam getContextParam() {
        return contextParam;
    }

    public void success(JSONObject data) {
        contextParam.bridge.response(contextParam.id, true, SUCCESS_CODE, "", data, contextParam.webView);
    }

    public void error(int errCode, String msg, JSONObject data) {
        contextParam.bridge.response(contextParam.id, false, errCode, msg, data, contextParam.webView);
    }
}
