/*
 * Static helpers around the system Wi-Fi service that read the current connection (SSID, BSSID,
 * signal, netmask, gateway), switch the radio on or off, and save and join networks. Joining runs
 * connectWiFi, then openWifi, then createWifiInfo, which drops any saved network with the same
 * SSID and builds a fresh configuration for the security type, then addNetwork, which saves it and
 * hands off to enableNetwork. enableNetwork finds the saved entry by quoted SSID, lifts its
 * priority above every other saved network, persists the list and enables it. Every method goes
 * through one lazily cached WifiManager.
 */
package com.evsafen.sdk.errors.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class WiFiUtils {

    /**
     * Ceiling for assigned priorities; once the next priority would reach it, all saved networks
     * are renumbered from 0 so the values stay small.
     */
    private static final int MAX_PRIORITY = 999999;
    /**
     * Created on first use and then reused by every method, so the Context passed to later calls
     * is only needed on the first one.
     */
    private static WifiManager sWifiManager;
    private static List<WifiConfiguration> mWifiConfiguration;

    private static ConnectivityManager sConnectivityManager;

    public static String getSubnetMask(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo == null) {
            return "-";
        }
        return intToIp(dhcpInfo.netmask);
    }

    public static String getSSID(Context context) {
        WifiInfo wifiInfo = null;
        try {
            wifiInfo = getWifiManager(context).getConnectionInfo();
        } catch (Throwable throwable) {
            Log.e("WifiUtils", ErrorStackUtil.getCrashStack(throwable));
        }

        return wifiInfo == null ? "-" : wifiInfo.getSSID();
    }

    public static String getBSSID(Context context) {
        WifiInfo wifiInfo = null;
        try {
            wifiInfo = getWifiManager(context).getConnectionInfo();
        } catch (Throwable throwable) {
            Log.e("WifiUtils", ErrorStackUtil.getCrashStack(throwable));
        }
        String bssid = wifiInfo == null ? "-" : wifiInfo.getBSSID();
        // A null BSSID from a present WifiInfo also maps to "-"; otherwise the value is
        // lower-cased.
        return bssid != null ? bssid.toLowerCase() : "-";
    }

    public static int getRssi(Context context) {
        WifiInfo wifiInfo = null;
        try {
            wifiInfo = getWifiManager(context).getConnectionInfo();
        } catch (Throwable throwable) {
            Log.e("WifiUtils", ErrorStackUtil.getCrashStack(throwable));
        }

        // 0 means no connection info could be read, since real RSSI readings are negative dBm
        // values.
        return wifiInfo == null ? 0 : wifiInfo.getRssi();
    }

    public static String getGateway(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        // Returns an empty string, not "-", when DHCP info is missing.
        return dhcpInfo == null ? "" : intToIp(dhcpInfo.gateway);
    }

    private static WifiManager getWifiManager(Context context) {
        // Double-checked locking: the outer check skips the lock once the manager is cached, and
        // the inner check stops two threads from both creating it.
        if (sWifiManager == null) {
            synchronized (WiFiUtils.class) {
                if (sWifiManager == null) {
                    // The application context is used so the cached service holds no reference to
                    // an Activity or other short-lived context.
                    sWifiManager = (WifiManager) context.getApplicationContext().getSystemService(
                            Context.WIFI_SERVICE);
                }
            }
        }
        return sWifiManager;
    }

    public static String intToIp(int address) {
        return (address & 0xFF) + "." + ((address >> 8) & 0xFF) + "."
                + ((address >> 16) & 0xFF) + "." + (address >> 24 & 0xFF);
    }

    public static void openWifi(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    public static void closeWifi(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        if (wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
    }

    public static boolean addNetwork(Context context, final WifiConfiguration wifiConfig) {
        WifiManager wifiManager = getWifiManager(context);
        // The network id returned here is ignored; enableNetwork finds the new entry again by
        // SSID.
        wifiManager.addNetwork(wifiConfig);
        return enableNetwork(context, wifiConfig.SSID);
    }

    public static boolean enableNetwork(Context context, String ssid) {
        WifiManager wifiManager = getWifiManager(context);
        final List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();
        if (configList == null || configList.size() <= 0) {
            return false;
        }
        for (WifiConfiguration config : configList) {
            // Saved SSIDs carry surrounding quotes, so the argument is quoted before comparing; a
            // bare ssid and an already quoted one both match.
            if (config.SSID != null && config.SSID.equals(convertToQuotedString(ssid))) {
                wifiManager.disconnect();
                // The new priority is one above the highest saved one, e.g. a highest of 7 gives
                // 8.
                int priority = getMaxPriority(context) + 1;
                if (priority >= MAX_PRIORITY) {
                    // At the cap the list is renumbered 0..n-1 and n is returned, which is above
                    // every renumbered value: with 5 saved networks they become 0 to 4 and this
                    // one gets 5.
                    priority = shiftPriorityAndSave(context);
                }
                config.priority = priority;
                wifiManager.updateNetwork(config);
                wifiManager.saveConfiguration();
                // Passing true disables all other networks so the device joins this one; this
                // call's result is the method's result.
                return wifiManager.enableNetwork(config.networkId, true);
            }
        }
        return false;
    }

    private static int shiftPriorityAndSave(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        final List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        // Sorting ascending first keeps the relative order of the old priorities after
        // renumbering.
        sortByPriority(configuredNetworks);
        final int size = configuredNetworks.size();
        for (int i = 0; i < size; i++) {
            final WifiConfiguration config = configuredNetworks.get(i);
            config.priority = i;
            wifiManager.updateNetwork(config);
        }
        wifiManager.saveConfiguration();
        return size;
    }

    private static int getMaxPriority(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        final List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        int pri = 0;
        for (final WifiConfiguration config : configuredNetworks) {
            if (config.priority > pri) {
                pri = config.priority;
            }
        }
        return pri;
    }

    public static String convertToQuotedString(String str) {
        // Null or empty input gives an empty string, not a pair of quotes.
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        int lastPos = str.length() - 1;
        // Already quoted strings pass through; lastPos > 0 requires at least two characters, so a
        // lone quote character is wrapped instead of being treated as quoted.
        if (lastPos > 0
                && (str.charAt(0) == '"' && str.charAt(lastPos) == '"')) {
            return str;
        }
        return "\"" + str + "\"";
    }

    private static void sortByPriority(final List<WifiConfiguration> configurations) {
        Collections.sort(configurations, new Comparator<WifiConfiguration>() {
            @Override
            public int compare(WifiConfiguration object1,
                               WifiConfiguration object2) {
                return object1.priority - object2.priority;
            }
        });
    }

    /**
     * @param type  1:无密码 2:wep 3:wpa
     */
    public static WifiConfiguration createWifiInfo(Context context, String ssid, String pwd, int type) {
        WifiManager wifiManager = getWifiManager(context);
        WifiConfiguration configuration = new WifiConfiguration();
        // All allowed-value bit sets are cleared so only the flags set below for the chosen type
        // are present.
        configuration.allowedAuthAlgorithms.clear();
        configuration.allowedGroupCiphers.clear();
        configuration.allowedKeyManagement.clear();
        configuration.allowedPairwiseCiphers.clear();
        configuration.allowedProtocols.clear();

        configuration.SSID = convertToQuotedString(ssid);
        // A saved network with the same SSID is removed before the new configuration is returned,
        // so the later addNetwork does not add a second entry for that SSID.
        WifiConfiguration tempConfig = IsExsits(context, ssid);
        if (tempConfig != null) {
            wifiManager.removeNetwork(tempConfig.networkId);
        }

        // A type other than 1, 2 or 3 matches no branch and returns a configuration with only the
        // SSID set.
        if (type == 1) //WIFICIPHER_NOPASS
        {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        if (type == 2) //WIFICIPHER_WEP
        {
            configuration.hiddenSSID = true;
            configuration.wepKeys[0] = convertToQuotedString(pwd);
            configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            configuration.wepTxKeyIndex = 0;
        }
        if (type == 3) //WIFICIPHER_WPA
        {
            // The WPA passphrase is quoted as well, and both TKIP and CCMP are allowed as group
            // and pairwise ciphers.
            configuration.preSharedKey = convertToQuotedString(pwd);
            configuration.hiddenSSID = true;
            configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            configuration.status = WifiConfiguration.Status.ENABLED;
        }
        return configuration;
    }

    private static WifiConfiguration IsExsits(Context context, String SSID) {
        WifiManager wifiManager = getWifiManager(context);
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        if (existingConfigs == null || existingConfigs.size() == 0) {
            return null;
        }
        for (WifiConfiguration config : existingConfigs) {
            if (config.SSID.equals(convertToQuotedString(SSID))) {
                return config;
            }
        }
        return null;
    }

    /**
     * wifi链接
     * @param type 1:无密码 2:wep 3:wpa
     */
    public static boolean connectWiFi(Context context, String key, String pwd, int type) {
        // The radio is switched on first, and only if it is off; the result is whatever
        // enableNetwork reports for the new entry.
        openWifi(context);
        return addNetwork(context, createWifiInfo(context, key, pwd, type));
    }
}
