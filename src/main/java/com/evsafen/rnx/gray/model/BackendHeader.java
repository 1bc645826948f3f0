/*
 * Name/value header pair that Jackson reads from gray-release JSON; unknown keys are skipped.
 */
package com.evsafen.rnx.gray.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * "headerName": "RNGrayVersion",
 * "headerValue": "10"
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BackendHeader {
    public String headerName;
    public String headerValue;
}
