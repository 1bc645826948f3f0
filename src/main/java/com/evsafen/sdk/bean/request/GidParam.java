/*
 * Request body of device attributes that Jackson serializes to JSON. Field visibility is ANY while
 * getters and setters are NONE, so fields are read directly and each @JsonProperty supplies its
 * snake_case key. NON_NULL inclusion drops String and List fields left null, but the primitive int
 * and float fields are always written, as 0 when unset. The constructor fills only platform, pid
 * and vid, so callers set every other field before serialization.
 */
package com.evsafen.sdk.bean.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.evsafen.GlobalEnv;

import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GidParam {
    @JsonProperty("device_platform")
    public String platform;
    @JsonProperty("abi")
    public List<String> abi;
    @JsonProperty("base_os")
    public String baseOS;
    @JsonProperty("board")
    public String board;
    @JsonProperty("bootloader")
    public String bootloader;
    @JsonProperty("brand")
    public String brand;
    @JsonProperty("build_id")
    public String buildId;
    @JsonProperty("device")
    public String device;
    @JsonProperty("device_id")
    public String deviceId;
    @JsonProperty("device_model")
    public String deviceModel;
    @JsonProperty("device_version")
    public String deviceVersion;
    @JsonProperty("display")
    public String display;
    @JsonProperty("android_id")
    public String androidId;
    @JsonProperty("fingerprint")
    public String fingerprint;
    @JsonProperty("hardware")
    public String hardware;
    @JsonProperty("incremental")
    public String incremental;
    @JsonProperty("sdk_version")
    public int sdkVersion;
    @JsonProperty("kernel_version")
    public String kernelVersion;
    @JsonProperty("manufacturer")
    public String manufacturer;
    @JsonProperty("product")
    public String product;
    @JsonProperty("is_root")
    public String isRoot;
    public String pid;
    public String vid;
    @JsonProperty("gid")
    public String gid;
    @JsonProperty("core_number")
    public int coreNumber;
    @JsonProperty("display_width")
    public int displayWidth;
    @JsonProperty("display_height")
    public int displayHeight;
    @JsonProperty("display_density")
    public float displayDensity;
    @JsonProperty("sensors")
    public List<String> sensors;
    @JsonProperty("imei")
    public String imei;
    @JsonProperty("serial")
    public String serial;
    @JsonProperty("bluetooth_mac")
    public String bluetoothMac;
    @JsonProperty("wifi_mac")
    public String wifiMac;
    @JsonProperty("serial_number")
    public String serialNumber;

    /**
     * pid and vid are copied from GlobalEnv when the object is built, so later changes in
     * GlobalEnv do not reach an existing instance.
     */
    public GidParam() {
        platform = "Android";
        pid = GlobalEnv.getPid();
        vid = GlobalEnv.getVid();
    }
}
