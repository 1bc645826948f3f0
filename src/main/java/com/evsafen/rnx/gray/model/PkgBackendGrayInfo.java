/*
 * Jackson-bound gray-release settings for a group of packages: two identifiers, plus one entry per
 * package with its own switch and header list.
 */
package com.evsafen.rnx.gray.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * "gid": "qyg_launcher",
 * "pid": "qyg_launcher",
 * "packageGrayInfoList": [
 * {
 * "headerList": [
 * {
 * "headerName": "RNGrayVersion",
 * "headerValue": "10"
 * }
 * ],
 * "graySwitchOn": true,
 * "packageId": "13"
 * }
 * ]
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PkgBackendGrayInfo {
    public String gid;
    public String pid;
    public List<GrayInfo> packageGrayInfoList;

    /**
     * Needs its own ignoreUnknown, because the outer class's annotation does not cover nested
     * types; packageId stays a string as in the JSON.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GrayInfo {
        public List<BackendHeader> headerList;
        public boolean graySwitchOn;
        public String packageId;
    }
}
