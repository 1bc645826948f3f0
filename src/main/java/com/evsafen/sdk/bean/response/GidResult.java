/*
 * Maps the gid service's JSON reply with Jackson, giving BaseResModel the nested DeviceIdData as
 * its payload type; unknown fields at both levels are skipped.
 */
package com.evsafen.sdk.bean.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evsafen.sdk.bean.BaseResModel;

/**
 * Answer of the gid service: {"ret":true,"data":{"gid":"..."}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GidResult extends BaseResModel<GidResult.DeviceIdData> {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DeviceIdData {
        public String gid;
    }
}
