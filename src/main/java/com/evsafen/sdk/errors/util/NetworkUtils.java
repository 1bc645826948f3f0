/*
 * Reports network state for error data: a label for the active connection, local IP addresses, and
 * Ethernet addresses, prefix lengths, gateways and DNS servers taken from ConnectivityManager link
 * properties. WiFi-specific values (SSID, BSSID, RSSI, subnet mask, WiFi gateway) are delegated to
 * WiFiUtils, and only after getCurrentNetType reports "WiFi", except for the subnet mask, which
 * goes to WiFiUtils for anything but Ethernet. A single ConnectivityManager is fetched lazily and
 * shared by all methods. The multi-value lookups return space-separated strings or lists and give
 * empty results below API 21.
 */
package com.evsafen.sdk.errors.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkUtils {
    // 网络类型,2G,3G,4G以及wifi,,0为没有联网
    public static final int NETWORK_TYPE_NULL = 0;
    public static final int NETWORK_TYPE_WIFI = 1;
    public static final int NETWORK_TYPE_2G = 2;
    public static final int NETWORK_TYPE_3G = 3;
    public static final int NETWORK_TYPE_4G = 4;
    public static final int NETWORK_TYPE_ETHERNET = 5;
    public static final int NETWORK_TYPE_UNKNOWN = 6;
    private static final String TAG = "NetworkUtils";

    /**
     * Shared by every method and set from the first Context passed to getConnectManager; later
     * contexts are not used to fetch it again.
     */
    private static volatile ConnectivityManager sConnectManager;

    public static String getCurrentNetType(final Context context) {
        String type = "";
        // A null context, no active network, or an active network that is neither WiFi, mobile nor
        // Ethernet all yield the empty string, which callers compare against "WiFi" and
        // "ETHERNET".
        if (context == null) return "";

        ConnectivityManager cm = getConnectManager(context);

        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            return "";
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            type = "WiFi";
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            // Mobile subtypes are grouped into generation labels; subtype 20 is labelled "5G", and
            // any subtype not listed yields "undispachtype_" followed by its number.
            int netType = info.getSubtype();
            if (netType == TelephonyManager.NETWORK_TYPE_GPRS ||
                    netType == TelephonyManager.NETWORK_TYPE_EDGE ||
                    netType == TelephonyManager.NETWORK_TYPE_CDMA) {
                type = "2G";
            } else if (netType == TelephonyManager.NETWORK_TYPE_UMTS ||
                    netType == TelephonyManager.NETWORK_TYPE_HSDPA ||
                    netType == TelephonyManager.NETWORK_TYPE_EVDO_A ||
                    netType == TelephonyManager.NETWORK_TYPE_EVDO_0 ||
                    netType == TelephonyManager.NETWORK_TYPE_EVDO_B ||
                    netType == TelephonyManager.NETWORK_TYPE_HSPA) {
                type = "3G";
            } else if (netType == TelephonyManager.NETWORK_TYPE_LTE) {
                type = "4G";
            } else if (netType == 20) {
                type = "5G";
            } else {
                type = "undispachtype_" + netType;
            }
        }else if (info.getType() == ConnectivityManager.TYPE_ETHERNET){
            type = "ETHERNET";
        }

        return type;
    }

    /**
     * 优先取eth0的地址，取不到时再遍历所有网卡
     */
    public static String getIpAddress(boolean ipV4) {
        List<NetworkInterface> netList;
        try {
            // First pass looks only at eth0 and keeps overwriting ipAddress, so the last matching
            // non-loopback address on eth0 wins; an exception here returns "" before the second
            // pass is reached.
            netList = Collections.list(NetworkInterface.getNetworkInterfaces());

            String ipAddress = "";

            for (NetworkInterface nif : netList) {

                if ("eth0".equals(nif.getName())) {

                    List<InetAddress> addrList = Collections.list(nif.getInetAddresses());

                    for (InetAddress nifAddr : addrList) {
                        if (!nifAddr.isLoopbackAddress()) {
                            String temp = nifAddr.getHostAddress();// ipV6
                                                                   // 在返回地址时末尾可能会带%以及后面相关内容，这里需要去掉，否则会无法识别正式的域名
                            boolean isIPv4 = temp.indexOf(':') < 0;
                            if (ipV4) {
                                if (isIPv4) {
                                    ipAddress = temp;
                                }
                            } else {
                                // IPv6 results lose their zone suffix and are upper-cased, so
                                // "fe80::1%eth0" becomes "FE80::1".
                                if (!isIPv4) {
                                    int delim = temp.indexOf('%'); // drop ip6 zone
                                                                   // suffix
                                    ipAddress = delim < 0 ? temp.toUpperCase() : temp.substring(0,
                                            delim).toUpperCase();
                                }
                            }
                        }
                    }
                }
            }

            // An empty result from eth0 falls through to scanning every interface.
            if (!TextUtils.isEmpty(ipAddress)) {
                return ipAddress;
            }
        } catch (Exception se) {
            // 出现异常，则返回空的字符串
            return "";
        }

        try {
            // Second pass returns the first non-loopback address of the requested family in
            // enumeration order, eth0 included again.
            for (NetworkInterface nif : netList) {
                List<InetAddress> addrList = Collections.list(nif.getInetAddresses());
                for (InetAddress nifAddr : addrList) {
                    if (!nifAddr.isLoopbackAddress()) {
                        String temp = nifAddr.getHostAddress();// ipV6 在返回地址时末尾可能会带%以及后面相关内容，这里需要去掉，否则会无法识别正式的域名
                        boolean isIPv4 = temp.indexOf(':') < 0;

                        if (ipV4) {
                            if (isIPv4) {
                                return temp;
                            }
                        } else {
                            if (!isIPv4) {
                                int delim = temp.indexOf('%'); // drop ip6 zone
                                                               // suffix
                                return delim < 0 ? temp.toUpperCase() : temp.substring(0, delim)
                                        .toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception se) {
            // 出现异常，则返回空的字符串
            return "";
        }
        // Reached when no interface has an address of the requested family.
        return "";
    }

    /***
     * 获取以太网ip
     * @param t
     */
    public static String getEthernetIp(final Context t) {
        //android5.0以上才可以获取
        if (Build.VERSION.SDK_INT < 21) {
            return "";
        }
        Network[] networks = getConnectManager(t).getAllNetworks();
        StringBuilder ipBuilder = new StringBuilder();
        for (Network network : networks) {
            NetworkInfo netWorkInfo = getConnectManager(t).getNetworkInfo(network);
            if (null == netWorkInfo) {
                Log.e(TAG, "netWorkInfo == null ");
                continue;
            }
            if (netWorkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                LinkProperties linkProperties = getConnectManager(t).getLinkProperties(network);
                if (linkProperties == null) {
                    continue;
                }

                // 获取ip
                List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
                for (int i = 0; i < linkAddresses.size(); i++) {
                    ipBuilder.append(linkAddresses.get(i).getAddress().toString());
                    ipBuilder.append(" ");
                }
            }
        }
        Log.i(TAG, "ip=" + ipBuilder.toString());
        return ipBuilder.toString();
    }

    /**
     * 获取当前已经连接上的以太网的子网掩码
     */

    public static String getEthernetSubnetMask(final Context t) {
        //android5.0以上才可以获取
        if (Build.VERSION.SDK_INT < 21) {
            return "";
        }
        Network[] networks = getConnectManager(t).getAllNetworks();
        // Collects prefix lengths rather than dotted masks, so a /24 network yields "24 ".
        StringBuilder subnetMaskBuilder = new StringBuilder();
        for (Network network : networks) {
            NetworkInfo netWorkInfo = null;
            try {
                netWorkInfo = getConnectManager(t).getNetworkInfo(network);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (null == netWorkInfo) {
                Log.e(TAG, "netWorkInfo == null ");
                continue;
            }
            if (netWorkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                LinkProperties linkProperties = getConnectManager(t).getLinkProperties(network);
                if (linkProperties == null) {
                    continue;
                }

                // 获取子网掩码
                List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
                if (linkAddresses != null) {
                    for (int i = 0; i < linkAddresses.size(); i++) {
                        subnetMaskBuilder.append(linkAddresses.get(i).getPrefixLength());
                        subnetMaskBuilder.append(" ");
                    }
                }
            }
        }
        Log.i(TAG, "subnetMask=" + subnetMaskBuilder.toString());
        return subnetMaskBuilder.toString();
    }

    /**
     * 返回DNS地址列表,注意，该方法只能在5.0以上的机型使用。
     */
    public static List<String> getDNS(final Context t) {
        List<String> dnsList = new ArrayList<>();
        //android5.0以上才可以获取
        if (Build.VERSION.SDK_INT < 21) {
            return dnsList;
        }

        try {
            Network[] networks = getConnectManager(t).getAllNetworks();
            StringBuilder dnsBuilder = new StringBuilder();

            // DNS servers are gathered from every network regardless of type, so a server listed
            // by two networks appears twice.
            for (Network network : networks) {

                // 返回链接属性
                LinkProperties linkProperties = getConnectManager(t).getLinkProperties(network);
                if (linkProperties == null) {
                    continue;
                }

                // dns服务器
                List<InetAddress> dnses = linkProperties.getDnsServers();

                for (int i = 0; i < dnses.size(); i++) {
                    String address = dnses.get(i).getHostAddress();
                    dnsList.add(address);
                    dnsBuilder.append(address);
                    dnsBuilder.append(" ");
                }
            }
            Log.i(TAG, "dnses=" + dnsBuilder.toString());
        } catch (Exception e) {
            Log.e("com.error.dns", ErrorStackUtil.getCrashStack(e));
        }

        return dnsList;
    }

    /**
     * 获取网关,5.0以上的机型使用
     */
    public static List<String> getGateway(final Context t) {
        List<String> gatewayList = new ArrayList<>();
        //android5.0以上才可以获取
        if (Build.VERSION.SDK_INT < 21) {
            return gatewayList;
        }
        Network[] networks = getConnectManager(t).getAllNetworks();
        StringBuilder gatewayBuilder = new StringBuilder();

        for (Network network : networks) {
            NetworkInfo netWorkInfo = getConnectManager(t).getNetworkInfo(network);
            if (null == netWorkInfo) {
                Log.e(TAG, "netWorkInfo == null ");
                continue;
            }
            int type = netWorkInfo.getType();
            if (type == ConnectivityManager.TYPE_ETHERNET) {
                LinkProperties linkProperties = getConnectManager(t).getLinkProperties(network);
                if (linkProperties == null) {
                    continue;
                }

                // 获取网关
                List<RouteInfo> routerInfos = linkProperties.getRoutes();

                for (int i = 0; i < routerInfos.size(); i++) {
                    String gateway = routerInfos.get(i).getGateway().toString();
                    if (gateway.contains("0.0.0.0") || routerInfos.get(i).getGateway().isAnyLocalAddress()) {
                        continue;
                    }
                    if (gateway.startsWith("/")) {
                        //do nothing
                    }
                    gateway = gateway.replaceFirst("/", "");
                    gatewayBuilder.append(gateway);
                    gatewayBuilder.append(" ");
                    gatewayList.add(gateway);
                }
            } else if (type == ConnectivityManager.TYPE_WIFI) {
                gatewayBuilder.append(WiFiUtils.getGateway(t));
                gatewayList.add(WiFiUtils.getGateway(t));
            }
        }
        Log.i(TAG, "gateway=" + gatewayBuilder.toString());

        return gatewayList;
    }

    /**
     * 获取ssid
     *
     * @param context
     */
    public static String getSSID(Context context) {

        // SSID, BSSID and RSSI are read only while the active network is WiFi; otherwise "" or 0
        // is returned.
        if (getCurrentNetType(context).equals("WiFi")) {
            return WiFiUtils.getSSID(context);
        }

        return "";
    }

    /**
     * 获取bssid
     *
     * @param context
     */
    public static String getBSSID(Context context) {
        if (getCurrentNetType(context).equals("WiFi")) {
            return WiFiUtils.getBSSID(context);
        }
        return "";
    }

    /**
     * 获取子网掩码
     *
     * @param context
     */

    public static String getSubnetMask(Context context) {
        //android5.0以上才可以获取
        if (Build.VERSION.SDK_INT < 21) {
            return "";
        }
        // Ethernet yields space-separated prefix lengths; every other case, including no network,
        // is handed to WiFiUtils.
        if (getCurrentNetType(context).equals("ETHERNET")) {
            Log.i(TAG, "getSubnetMask: " + getEthernetSubnetMask(context));
            return getEthernetSubnetMask(context);
        } else {
            Log.i(TAG, "getSubnetMask: " + WiFiUtils.getSubnetMask(context));
            return WiFiUtils.getSubnetMask(context);
        }

    }

    /**
     * 获取rssi
     *
     * @param context
     */
    public static int getRssi(Context context) {
        if (getCurrentNetType(context).equals("WiFi")) {
            return WiFiUtils.getRssi(context);
        }

        return 0;
    }

    private static ConnectivityManager getConnectManager(final Context context) {
        // Double-checked locking: the volatile field makes the instance assigned inside the lock
        // visible to threads that skip the lock.
        if (null == sConnectManager) {
            synchronized (NetworkUtils.class) {
                if (null == sConnectManager) {
                    sConnectManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                }
            }
        }
        return sConnectManager;
    }

    /**
     * list 转为string
     *
     * @param list
     */
    public static String list2String(List<String> list) {
        StringBuilder temp = new StringBuilder();
        for (String temp2 : list) {
            // Each element is followed by one space, so ["a","b"] gives "a b " and an empty list
            // gives "".
            temp.append(temp2).append(" ");
        }
        return temp.toString();
    }

    /**
     * 判断当前连接上的网络是否是以太网
     *
     * @param context
     */
    public static boolean isConnectEth(Context context){
        // True only when the active network's type is Ethernet.
        return "ETHERNET".equals(getCurrentNetType(context));

    }

}
