/*
 * Jackson-bound holder for an app's gray-release settings: an app id, whether the switch is on,
 * and a list of name/value headers.
 */
package com.evsafen.rnx.gray.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * "appId": "com.evsafen.buyer.test",
 * "graySwitchOn": true,
 * "headerList": [
 * {
 * "headerName": "RNGrayVersion",
 * "headerValue": "10"
 * }
 * ]
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppBackendGrayInfo {
    public String appId;
    public boolean graySwitchOn;
    public List<BackendHeader> headerList;
}
