/*
 * Reports the device's network state for the SDK: a connection type as a label or int code, local
 * IP, ethernet addresses and prefix lengths, DNS servers, gateways, and WiFi SSID, BSSID and RSSI,
 * plus a small asynchronous HTTP GET. Every ConnectivityManager lookup goes through
 * getConnectManager, which caches the first context's service in one static field shared by all
 * methods. The string from getCurrentNetType(Context) gates the WiFi helpers, getSubnetMask and
 * isConnectEth, so a non-empty LogShopImpl.ENABLE_MOCK_NET changes their results too. Ethernet
 * values come from each network's LinkProperties, which need API 21, so those methods return empty
 * results below it.
 */
package com.evsafen.sdk.utils;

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

import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.errors.util.WiFiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkUtils {
    private static final String TAG = "NetworkUtils";
    /**
     * Int codes returned by getCurrentNetType(); 5G uses 7 while ethernet and unknown are 5 and 6,
     * so the codes do not follow generation order.
     */
    public static final int NETWORK_TYPE_NULL = 0;
    public static final int NETWORK_TYPE_WIFI = 1;
    public static final int NETWORK_TYPE_2G = 2;
    public static final int NETWORK_TYPE_3G = 3;
    public static final int NETWORK_TYPE_4G = 4;
    public static final int NETWORK_TYPE_5G = 7;
    public static final int NETWORK_TYPE_ETHERNET = 5;
    public static final int NETWORK_TYPE_UNKNOWN = 6;

    /**
     * Filled by getConnectManager on first use; volatile so the double-checked lock there
     * publishes it to other threads.
     */
    private static volatile ConnectivityManager sConnectManager;

    /**
     * Asynchronous GET through the shared provider client; the callback methods run on OkHttp's
     * background threads, not the caller's, and a malformed url makes Request.Builder throw before
     * anything is queued.
     */
    public static void request(String url, final NetworkCallback callback) {
        Request request = new Request.Builder().url(url).build();
        OkHttpClientProvider.getOkHttpClient().newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d(TAG, "network failed", e);
                        callback.onFailure();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // Non-2xx responses are closed here and reported as a plain failure; the
                        // status code only reaches the log.
                        if (!response.isSuccessful()) {
                            Log.d(TAG, "response status code:" + response.code());
                            response.close();
                            callback.onFailure();
                        } else {
                            // On success the response stays open; the body stream is the only
                            // handle to it, so reading and closing it falls to onSuccess.
                            callback.onSuccess(response.body().byteStream());
                        }
                    }
                });
    }

    /**
     * Result sink for request(); one of the two methods is called for each request.
     */
    public interface NetworkCallback {
        void onSuccess(InputStream inputStream);

        void onFailure();
    }

    /**
     * 获取当前网络状态信息
     *
     * @return 返回网络状态
     */
    public static String getCurrentNetType(Context context) {
        // Returns "" for a null context, no active network, or a connection type other than WiFi,
        // mobile and ethernet; unlisted mobile subtypes yield undispachtype_ plus the number, e.g.
        // HSPAP (15) gives undispachtype_15.
        String type = "";
        if (context == null) {
            return type;
        }
        // A non-empty LogShopImpl.ENABLE_MOCK_NET short-circuits the lookup and is returned
        // unchanged, which also steers getSSID, getBSSID, getRssi, getSubnetMask and isConnectEth.
        if (!TextUtils.isEmpty(LogShopImpl.ENABLE_MOCK_NET)) {
            type = LogShopImpl.ENABLE_MOCK_NET;
            return type;
        }
        NetworkInfo info = getConnectManager(context)
                .getActiveNetworkInfo();
        if (info == null) {
            type = "";
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            type = "WiFi";
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            int subType = info.getSubtype();
            // CDMA, GPRS and EDGE count as 2G; UMTS, HSDPA, the three EVDO revisions and HSPA as
            // 3G; LTE as 4G; NR as 5G. Subtypes such as HSUPA or HSPAP match none of these.
            if (subType == TelephonyManager.NETWORK_TYPE_CDMA
                    || subType == TelephonyManager.NETWORK_TYPE_GPRS
                    || subType == TelephonyManager.NETWORK_TYPE_EDGE) {
                type = "2G";
            } else if (subType == TelephonyManager.NETWORK_TYPE_UMTS
                    || subType == TelephonyManager.NETWORK_TYPE_HSDPA
                    || subType == TelephonyManager.NETWORK_TYPE_EVDO_A
                    || subType == TelephonyManager.NETWORK_TYPE_EVDO_0
                    || subType == TelephonyManager.NETWORK_TYPE_EVDO_B
                    || subType == TelephonyManager.NETWORK_TYPE_HSPA) {
                type = "3G";
            } else if (subType == TelephonyManager.NETWORK_TYPE_LTE) {
                type = "4G";
            } else if (subType == TelephonyManager.NETWORK_TYPE_NR) {
                type = "5G";
            } else {
                type = "undispachtype_" + subType;
            }
        } else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            type = "ETHERNET";
        }
        return type;
    }

    /**
     * Int form of the same classification, using the context from
     * ApplicationUtil.getApplication(); any exception from the lookup is printed and treated as no
     * network (NETWORK_TYPE_NULL). It ignores LogShopImpl.ENABLE_MOCK_NET, and both unlisted
     * mobile subtypes and other connection types end up as NETWORK_TYPE_UNKNOWN.
     */
    public static int getCurrentNetType() {
        NetworkInfo info = null;
        try {
            info = getConnectManager(ApplicationUtil.getApplication()).getActiveNetworkInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (info == null) {
            return NETWORK_TYPE_NULL;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_TYPE_WIFI;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            int subType = info.getSubtype();
            if (subType == TelephonyManager.NETWORK_TYPE_CDMA
                    || subType == TelephonyManager.NETWORK_TYPE_GPRS
                    || subType == TelephonyManager.NETWORK_TYPE_EDGE) {
                return NETWORK_TYPE_2G;
            } else if (subType == TelephonyManager.NETWORK_TYPE_UMTS
                    || subType == TelephonyManager.NETWORK_TYPE_HSDPA
                    || subType == TelephonyManager.NETWORK_TYPE_EVDO_A
                    || subType == TelephonyManager.NETWORK_TYPE_EVDO_0
                    || subType == TelephonyManager.NETWORK_TYPE_EVDO_B
                    || subType == TelephonyManager.NETWORK_TYPE_HSPA) {
                return NETWORK_TYPE_3G;
            } else if (subType == TelephonyManager.NETWORK_TYPE_LTE) {
                return NETWORK_TYPE_4G;
            } else if (subType == TelephonyManager.NETWORK_TYPE_NR) {
                return NETWORK_TYPE_5G;
            }
        } else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return NETWORK_TYPE_ETHERNET;
        }
        return NETWORK_TYPE_UNKNOWN;
    }

    /**
     * Returns a non-loopback address as text, IPv4 when preferIpv4 is true and IPv6 otherwise, or
     * "" if none is found or enumeration throws.
     */
    public static String getIpAddress(boolean preferIpv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            String ipv4 = "";
            String ipv6 = "";
            // First pass looks only at the interface named eth0 and keeps the last matching
            // address it sees there.
            for (NetworkInterface ni : interfaces) {
                if ("eth0".equals(ni.getName())) {
                    List<InetAddress> addrs = Collections.list(ni.getInetAddresses());
                    for (InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress()) {
                            String sAddr = addr.getHostAddress();
                            // A colon marks IPv6 text; dotted IPv4 text never contains one.
                            boolean isIPv4 = sAddr.indexOf(':') < 0;
                            if (preferIpv4) {
                                if (isIPv4) {
                                    ipv4 = sAddr;
                                }
                            } else {
                                if (!isIPv4) {
                                    int delim = sAddr.indexOf('%');
                                    // The IPv6 zone suffix after % is dropped and the rest
                                    // upper-cased, e.g. fe80::1%eth0 becomes FE80::1.
                                    ipv6 = delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                                }
                            }
                        }
                    }
                }
            }
            // Only one of ipv4 and ipv6 can be set for a given preferIpv4, so these checks just
            // return whichever the eth0 pass found.
            if (!TextUtils.isEmpty(ipv4)) {
                return ipv4;
            }
            if (!TextUtils.isEmpty(ipv6)) {
                return ipv6;
            }
            // Fallback when eth0 gave nothing: scan every interface and return the first matching
            // address, so interface enumeration order decides the result.
            for (NetworkInterface ni : interfaces) {
                List<InetAddress> addrs = Collections.list(ni.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;
                        if (preferIpv4) {
                            if (isIPv4) return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        } // eat exceptions
        return "";
    }

    /**
     * 获取以太网网络IP
     */
    public static String getEthernetIp(Context context) {
        // getAllNetworks and LinkProperties need API 21.
        if (Build.VERSION.SDK_INT < 21) {
            return "";
        }
        Network[] networks = getConnectManager(context)
                .getAllNetworks();
        NetworkInfo netWorkInfo;
        StringBuilder ip = new StringBuilder();
        // Only ethernet networks contribute; each address is written with InetAddress.toString
        // (host name, slash, literal address) and followed by a space, and no ethernet network
        // gives "".
        for (Network network : networks) {
            netWorkInfo = getConnectManager(context).getNetworkInfo(network);
            if (netWorkInfo == null) {
                Log.d(TAG, "netWorkInfo == null ");
                continue;
            }
            if (netWorkInfo.getType() != ConnectivityManager.TYPE_ETHERNET) {
                continue;
            }
            LinkProperties linkProperties = getConnectManager(context)
                    .getLinkProperties(network);
            if (linkProperties == null) {
                continue;
            }
            List<LinkAddress> addressList = linkProperties.getLinkAddresses();
            for (int i = 0; i < addressList.size(); i++) {
                String ipStr = addressList.get(i).getAddress().toString();
                ip.append(ipStr);
                ip.append(" ");
            }
        }
        Log.d(TAG, "ip=" + ip.toString());
        return ip.toString();
    }

    /**
     * 获取以太网网络子网掩码
     */
    public static String getEthernetSubnetMask(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            return "";
        }
        Network[] networks = getConnectManager(context)
                .getAllNetworks();
        // Collects prefix lengths, not dotted masks: a /24 address adds "24 ", so one IPv4 and one
        // IPv6 address give e.g. "24 64 ".
        StringBuilder mask = new StringBuilder();
        for (Network network : networks) {
            NetworkInfo netWorkInfo = null;
            // A NullPointerException from the lookup is printed and the network is skipped like
            // one with no NetworkInfo.
            try {
                netWorkInfo = getConnectManager(context).getNetworkInfo(network);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (netWorkInfo == null) {
                Log.d(TAG, "netWorkInfo == null ");
                continue;
            }
            if (netWorkInfo.getType() != ConnectivityManager.TYPE_ETHERNET) {
                continue;
            }
            LinkProperties linkProperties = getConnectManager(context)
                    .getLinkProperties(network);
            if (linkProperties == null) {

                continue;
            }
            List<LinkAddress> addressList = linkProperties.getLinkAddresses();
            if (addressList == null) {
                continue;
            }
            for (int i = 0; i < addressList.size(); i++) {
                mask.append(addressList.get(i).getPrefixLength());
                mask.append(" ");
            }
        }
        Log.d(TAG, "subnetMask=" + mask.toString());
        return mask.toString();
    }

    /**
     * 获取以太网网络DNS信息
     */
    public static List<String> getDNS(Context context) {
        // Reads DNS servers from every network that has link properties, not only ethernet, so the
        // same server can appear more than once; below API 21 or on any exception the list
        // gathered so far is returned.
        List<String> dnsesList = new ArrayList<>();
        if (Build.VERSION.SDK_INT < 21) {
            return dnsesList;
        }
        try {
            Network networks[] = getConnectManager(context).getAllNetworks();
            LinkProperties linkProperties;
            StringBuilder dns = new StringBuilder();
            for (Network network : networks) {
                linkProperties = getConnectManager(context)
                        .getLinkProperties(network);
                if (linkProperties == null) {
                    continue;
                }
                List<InetAddress> dnses = linkProperties.getDnsServers();
                for (int i = 0; i < dnses.size(); i++) {
                    String dnsStr = dnses.get(i).getHostAddress();
                    dnsesList.add(dnsStr);
                    dns.append(dnsStr).append(" ");
                }
            }
            Log.d(TAG, "dnses=" + dns.toString());
        } catch (Exception ex) {
            Log.d("com.error.dns", ErrorStackUtil.getCrashStack(ex));
        }
        return dnsesList;
    }

    /**
     * 获取以太网网络网关信息
     */
    public static List<String> getGateway(Context context) {
        // Ethernet networks add IPv4 gateways from their routes; a WiFi network adds whatever
        // WiFiUtils.getGateway returns, unfiltered. Other types and missing NetworkInfo add
        // nothing, and an exception stops the scan and returns what was gathered.
        List<String> gatewayList = new ArrayList<>();
        if (Build.VERSION.SDK_INT < 21) {
            return gatewayList;
        }
        try {
            Network networks[] = getConnectManager(context).getAllNetworks();
            NetworkInfo netWorkInfo;
            LinkProperties linkProperties;
            StringBuilder gateway = new StringBuilder();
            for (Network network : networks) {
                netWorkInfo = getConnectManager(context).getNetworkInfo(network);
                if (netWorkInfo == null) {
                    Log.d(TAG, "netWorkInfo == null ");
                } else {
                    int netType = netWorkInfo.getType();
                    if (netType == ConnectivityManager.TYPE_ETHERNET) {
                        linkProperties = getConnectManager(context)
                                .getLinkProperties(network);
                        if (linkProperties != null) {
                            List<RouteInfo> gateways = linkProperties.getRoutes();
                            for (int i = 0; i < gateways.size(); i++) {
                                String ipStr = parseIp(gateways.get(i).getGateway().toString());
                                if (!ipStr.contains("0.0.0.0") && !TextUtils.isEmpty(ipStr)) {
                                    gateway.append(ipStr).append(" ");
                                    gatewayList.add(ipStr);
                                }
                            }
                        }
                    } else if (netType == ConnectivityManager.TYPE_WIFI) {
                        // WiFiUtils.getGateway is called once for the log text and again for the
                        // list.
                        gateway.append(WiFiUtils.getGateway(context));
                        gatewayList.add(WiFiUtils.getGateway(context));
                    }
                }
            }
            Log.d(TAG, "gateway=" + gateway.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return gatewayList;
    }

    /**
     * 获取当前连接的wifi ssid
     */
    public static String getSSID(Context context) {
        // Only when the current type string is WiFi, including when LogShopImpl.ENABLE_MOCK_NET is
        // WiFi; otherwise "".
        if (getCurrentNetType(context).equals("WiFi")) {
            return WiFiUtils.getSSID(context);
        }
        return "";
    }

    /**
     * 获取当前连接的wifi bssid
     */
    public static String getBSSID(Context context) {
        // Same WiFi gate as getSSID, returning WiFiUtils' BSSID or "".
        if (getCurrentNetType(context).equals("WiFi")) {
            return WiFiUtils.getBSSID(context);
        }
        return "";
    }

    /**
     * 获取当前网络的子网掩码
     */
    public static String getSubnetMask(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            return "";
        }
        // Ethernet connections report prefix lengths from getEthernetSubnetMask; every other
        // state, including no connection, defers to WiFiUtils.
        if (getCurrentNetType(context).equals("ETHERNET")) {
            Log.d(TAG, "getSubnetMask: " + getEthernetSubnetMask(context));
            return getEthernetSubnetMask(context);
        }
        Log.d(TAG, "getSubnetMask: " + WiFiUtils.getSubnetMask(context));
        return WiFiUtils.getSubnetMask(context);
    }

    /**
     * WiFi signal strength from WiFiUtils; 0 when the type string is not WiFi.
     */
    public static int getRssi(Context context) {
        if (getCurrentNetType(context).equals("WiFi")) {
            return WiFiUtils.getRssi(context);
        } else {
            return 0;
        }
    }

    /**
     * Double-checked lazy init: only the first caller's context is used and later contexts are
     * ignored; a null context on that first call throws NullPointerException.
     */
    private static ConnectivityManager getConnectManager(Context context) {
        if (sConnectManager == null) {
            synchronized (NetworkUtils.class) {
                if (sConnectManager == null) {
                    sConnectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                }
            }
        }
        return sConnectManager;
    }

    /**
     * string format list
     */
    public static String list2String(List<String> list) {
        // Appends a space after every item, so ["a", "b"] gives "a b " and an empty list gives "".
        StringBuilder listStr = new StringBuilder();
        for (String str : list) {
            listStr.append(str).append(" ");
        }
        return listStr.toString();
    }

    public static boolean isConnectEth(Context context) {
        // Compares the string type, so a null context or a LogShopImpl.ENABLE_MOCK_NET other than
        // ETHERNET gives false.
        return "ETHERNET".equals(getCurrentNetType(context));
    }

    /**
     * extract the ip address contained in a string
     */
    public static String parseIp(String ip) {
        String regex = "((25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(ip);
        String str = "";
        if (matcher.find()) {
            str = matcher.group();
        }
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        return str;
    }
}
