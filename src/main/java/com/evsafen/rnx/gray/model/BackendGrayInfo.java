package com.evsafen.rnx.gray.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * {
 * "data": {
 * "appBackendGrayInfo": {
 * "appId": "com.evsafen.buyer.test",
 * "graySwitchOn": true,
 * "headerList": [
 * {
 * "headerName": "RNGrayVersion",
 * "headerValue": "10"
 * }
 * ]
 * },
 * "packageBackendGrayInfo": {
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
 * }
 * },
 * "msg": "success",
 * "status": 200
 * }
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BackendGrayInfo {
    /**
     * Null when the response has no "data" key; callers must check before reading either nested
     * object.
     */
    public Data data;
    public String msg;
    /**
     * Plain int, so a missing "status" reads as 0 rather than failing.
     */
    public int status;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        /**
         * Either member may be null independently if the server omits it.
         */
        public AppBackendGrayInfo appBackendGrayInfo;
        public PkgBackendGrayInfo packageBackendGrayInfo;
    }
}
