/*
 * Holds the new-version data from an app update check: version, vid, update URL and message,
 * checksum, server time and force flag, ignoring unknown JSON fields when read.
 */
package com.obdetro.kit.update;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evsafen.sdk.annotation.Keep;

@JsonIgnoreProperties(ignoreUnknown = true)
@Keep
public class NewAppInfo {

    public String version;

    public String vid;

    public boolean updateByNative;//是否native更新方式

    public String updateUrl;

    public String updateMessage;

    public String checksum;

    public long serverTime;
    public boolean forceUpdate;


}
