/*
 * Message parsed from the page. It is either a reply to a native request, carrying responseId and
 * responseData, or a request from JS, carrying handlerName, callbackId and data. Unknown JSON
 * fields are ignored.
 */
package com.obdetro.react.views.hywebview.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Js2AndroidParam {

    /**
     * 请求响应标识
     */
    public String responseId;

    /**
     * 响应数据
     */
    public JsonNode responseData;

    /**
     * 处理函数
     */
    public String handlerName;

    /**
     * 回调标识
     */
    public String callbackId;

    /**
     * 请求数据
     */
    public JsonNode data;

}
