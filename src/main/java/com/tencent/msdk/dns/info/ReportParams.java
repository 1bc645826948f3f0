/*
 * Builds the common fields attached to reports from a stored Android Context. Each buildParams
 * call returns a new map holding the SDK version string, the identifiers from AppConfig, a user
 * id, and the current network type and SSID.
 */
package com.tencent.msdk.dns.info;

import android.content.Context;

import com.tencent.msdk.dns.base.logging.DeviceInfo;
import com.tencent.msdk.dns.base.logging.UserIdentity;
import com.tencent.msdk.dns.core.config.AppConfig;

import java.util.HashMap;
import java.util.Map;

public final class ReportParams {
    private Context context;

    public ReportParams(Context context) {
        this.context = context;
    }

    public Map<String, String> buildParams() {
        Map<String, String> params = new HashMap<>(8);
        params.put("sdk_Version", "3.0.6a");
        params.put("appID", AppConfig.getAppId());
        params.put("id", AppConfig.getId());
        params.put("key", AppConfig.getKey());
        params.put("openID", AppConfig.getOpenId());
        params.put("userID", UserIdentity.getUserId(context));
        params.put("netType", DeviceInfo.getNetType(context));
        params.put("ssid", DeviceInfo.getSsid(context));
        return params;
    }
}
