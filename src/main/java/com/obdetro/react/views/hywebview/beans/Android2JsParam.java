/*
 * Message from native code to the page's bridge script, serialised by Jackson. Null fields are
 * left out, so a call without data sends only handlerName and callbackId.
 */
package com.obdetro.react.views.hywebview.beans;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Android2JsParam {

    public String handlerName;

    public String callbackId;

    public BaseData data;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class BaseData {
    }

}
