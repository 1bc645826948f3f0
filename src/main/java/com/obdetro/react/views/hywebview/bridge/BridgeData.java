/*
 * Builds outgoing bridge payloads. requestJson fills an Android2JsParam for Jackson, and the two
 * response builders produce org.json objects shaped as responseId plus responseData, which holds
 * ret, data and, on failure, errcode and errmsg.
 */
package com.obdetro.react.views.hywebview.bridge;

import com.obdetro.react.views.hywebview.beans.Android2JsParam;
import com.evsafen.sdk.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeData {

    private static final String TAG = "BridgeData";

    public static Android2JsParam requestJson(String handlerName, String callbackId, Android2JsParam.BaseData data) {

        Android2JsParam android2JsParam = new Android2JsParam();
        android2JsParam.handlerName = handlerName;
        android2JsParam.callbackId = callbackId;
        android2JsParam.data = data;

        return android2JsParam;
    }

    /**
     * JSONObject.put with a null value removes the key, so a null data or responseId is simply
     * absent from the result. A JSONException is only logged, and the object built so far is still
     * returned.
     */
    public static JSONObject responseSuccess(String responseId, JSONObject data) {

        JSONObject jo = new JSONObject();
        JSONObject joRet = new JSONObject();
        try {
            joRet.put("ret", true);
            joRet.put("data", data);
            jo.put("responseData", joRet);
            jo.put("responseId", responseId);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return jo;
    }

    /**
     * Same shape as the success reply but with ret false. A null message leaves errmsg out.
     */
    public static JSONObject responseFail(String responseId, int errcode, String message, JSONObject data) {

        JSONObject jo = new JSONObject();
        JSONObject joRet = new JSONObject();

        try {
            joRet.put("ret", false);
            joRet.put("errcode", errcode);
            joRet.put("errmsg", message);
            joRet.put("data", data);
            jo.put("responseData", joRet);
            jo.put("responseId", responseId);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return jo;

    }
}
