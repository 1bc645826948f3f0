/*
 * Keys for the network facts NetworkManager caches, each with a name; DNS's name is lower-case
 * "dns", the rest match their constant names.
 */
package com.evsafen.sdk.network;

public enum NetworkEnum {
    /**
     * ip地址
     */
    IP("IP"),
    DNS("dns"),
    SubnetMask("SubnetMask"),
    GateWay("GateWay"),
    /**
     * 网络环境
     */
    NetType("NetType"),
    SSID("SSID"),
    BSSID("BSSID"),
    RSSI("RSSI")
    ;

    private String name;

    NetworkEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
