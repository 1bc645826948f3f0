/*
 * Jackson model of a native reply to a JS request: responseId identifies the request, and
 * responseData carries ret, errcode, errmsg and data.
 */
package com.obdetro.react.views.hywebview.beans;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Js2AndroidResponse {

    public String responseId;

    public ResponseData responseData;

    /**
     * errcode and ret are primitives, so NON_NULL never drops them, and when unset they serialise
     * as 0 and false.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ResponseData {
        /**
         * 错误码
         */
        public int errcode;

        /**
         * 错误提示
         */
        public String errmsg;

        /**
         * 是否成功
         */
        public boolean ret;

        /**
         * 返回数据
         */
        public BaseData data;

        @JsonInclude(JsonInclude.Include.NON_NULL)
        public static class BaseData {
        }
    }
}
