/*
 * Jackson response wrapper: status fields plus a payload of type T; unknown JSON keys are ignored.
 */
package com.evsafen.sdk.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseResModel<T> {
    public int status;
    public String msg;
    public boolean ret;
    public T data;
    public String wtid;
}
