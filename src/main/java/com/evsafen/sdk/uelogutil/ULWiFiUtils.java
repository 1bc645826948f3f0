/*
 * Reads Wi-Fi details (the DHCP mask and gateway, SSID, BSSID and RSSI) from a WifiManager cached
 * on first use, and formats DHCP integers as dotted IPv4 strings. ULNetworkUtils calls these
 * methods after its own network-type checks.
 */
package com.evsafen.sdk.uelogutil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class ULWiFiUtils {

    private static ConnectivityManager sConnectivityManager;
    private static WifiManager sWifiManager;

    public static String getSubnetMask(Context mContext) {
        DhcpInfo dhcpInfo = getWifiManager(mContext).getDhcpInfo();
        if (dhcpInfo == null) {
            // Missing DHCP info gives "-" here, whereas getGateway returns "" in the same case.
            return "-";
        }
        return intToIp(dhcpInfo.netmask);
    }

    public static String getSSID(Context mContext) {
        WifiInfo wifi = getWifiManager(mContext).getConnectionInfo();
        if (wifi == null) {
            return "-";
        }
        return wifi.getSSID();
    }

    public static String getBSSID(Context mContext) {
        WifiInfo wifi = getWifiManager(mContext).getConnectionInfo();
        String result = wifi == null ? "-" : wifi.getBSSID();
        // Yields "-" when there is no connection info or no BSSID, and otherwise the BSSID in
        // lower case.
        return result == null ? "-" : result.toLowerCase();
    }

    public static int getRssi(Context mContext) {
        int rssi;
        WifiInfo wifi = getWifiManager(mContext).getConnectionInfo();
        rssi = wifi == null ? 0 : wifi.getRssi();
        return rssi;
    }

    public static String getGateway(Context mContext) {
        DhcpInfo dhcpInfo = getWifiManager(mContext).getDhcpInfo();
        if (dhcpInfo == null) {
            return "";
        }
        return intToIp(dhcpInfo.gateway);
    }

    /**
     * The manager comes from the application context of the first caller and is reused for every
     * later call, whatever context is passed.
     */
    private static WifiManager getWifiManager(Context context) {
        if (sWifiManager == null)
            synchronized (ULWiFiUtils.class) {
                if (sWifiManager == null)
                    sWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            }
        return sWifiManager;
    }

    public static String intToIp(int paramInt) {
        return (paramInt & 0xFF) + "." + (0xFF & paramInt >> 8) + "." + (0xFF & paramInt >> 16) + "."
                + (0xFF & paramInt >> 24);
    }
}
