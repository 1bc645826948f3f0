/*
 * Reports the device's network state for the log SDK: an asynchronous OkHttp GET, labels for the
 * active connection, and IP, subnet, DNS, gateway and Wi-Fi details. Every ConnectivityManager
 * lookup here goes through one instance cached in a static field on the first call that reaches
 * getConnectManager, so the first caller's context decides that instance for the life of the
 * process. The Ethernet, DNS and gateway readers walk all networks that ConnectivityManager
 * reports and need API 21, returning empty results below it. The SSID, BSSID, RSSI and subnet-mask
 * methods first ask getCurrentNetType(Context) for a label and only then delegate to ULWiFiUtils
 * or the Ethernet readers.
 */
package com.evsafen.sdk.uelogutil;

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

import com.evsafen.sdk.tool.LogDog;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.LogShopImpl;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class ULNetworkUtils {

    /**
     * Receives the outcome of request: onFailure for a transport error or a non-2xx status, and
     * onSuccess with the body stream otherwise, so each request ends in one of the two.
     */
    public interface NetworkCallback {
        void onSuccess(InputStream inputStream);

        void onFailure();
    }

    private static final String TAG = "NetworkUtils";

    /**
     * Codes returned by getCurrentNetType(); NETWORK_TYPE_NULL means no active network, and
     * NETWORK_TYPE_UNKNOWN covers any other connection type or a mobile subtype not listed there.
     */
    public static final int NETWORK_TYPE_NULL = 0;
    public static final int NETWORK_TYPE_WIFI = 1;
    public static final int NETWORK_TYPE_2G = 2;
    public static final int NETWORK_TYPE_3G = 3;
    public static final int NETWORK_TYPE_4G = 4;
    public static final int NETWORK_TYPE_ETHERNET = 5;
    public static final int NETWORK_TYPE_UNKNOWN = 6;

    /**
     * Filled lazily by getConnectManager; volatile so that the double-checked lock publishes the
     * finished instance to other threads.
     */
    private static volatile ConnectivityManager sConnectManager;


    /**
     * Asynchronous GET; returns at once. On a 2xx response the body stream goes to onSuccess and
     * the caller must read and close it, since nothing here closes a 2xx response.
     */
    public static void request(String url, final NetworkCallback networkCallback) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        // enqueue runs the call on OkHttp's dispatcher threads, so both callback methods run off
        // the caller's thread.
        OkHttpClientProvider.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "network failed", e);
                networkCallback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    networkCallback.onSuccess(response.body().byteStream());
                } else {
                    Log.d(TAG, "response status code:" + response.code());
                    // The body of an unsuccessful response is closed here so its connection is
                    // released before the caller is told of the failure.
                    response.close();
                    networkCallback.onFailure();
                }
            }
        });
    }

    public static String getCurrentNetType(Context context) {
        String type = "";
        if (context == null) {
            return type;
        }
        // A non-empty mock label overrides the real network before any system query, so getSSID,
        // getBSSID, getRssi and getSubnetMask follow it as well.
        if (!TextUtils.isEmpty(LogShopImpl.ENABLE_MOCK_NET)) {
            return LogShopImpl.ENABLE_MOCK_NET;
        }
        ConnectivityManager cm = getConnectManager(context);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            return type;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            type = "WiFi";
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            int subType = info.getSubtype();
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
            } else {
                // Unlisted mobile subtypes keep their number, e.g. subtype 20 gives
                // "undispachtype_20"; a connection that is neither Wi-Fi, mobile nor Ethernet
                // falls through and returns the empty string.
                type = "undispachtype" + "_" + subType;
            }
        } else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            type = "ETHERNET";
        }
        return type;
    }

    /**
     * Numeric counterpart of getCurrentNetType(Context) that uses the SDK's stored context; it has
     * no null-context or mock check and returns NETWORK_TYPE_UNKNOWN for any mobile subtype not
     * listed below.
     */
    public static int getCurrentNetType() {
        ConnectivityManager cm = getConnectManager(UELogHelper.ctx.context);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            return NETWORK_TYPE_NULL;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_TYPE_WIFI;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            int subType = info.getSubtype();
            if (subType == TelephonyManager.NETWORK_TYPE_CDMA
                    || subType == TelephonyManager.NETWORK_TYPE_GPRS
                    || subType == TelephonyManager.NETWORK_TYPE_EDGE) {
                return NETWORK_TYPE_2G;
            } else if (subType == TelephonyManager.NETWORK_TYPE_UMTS
                    || subType == TelephonyManager.NETWORK_TYPE_HSDPA
                    || subType == TelephonyManager.NETWORK_TYPE_EVDO_A
                    || subType == TelephonyManager.NETWORK_TYPE_EVDO_0
                    || subType == TelephonyManager.NETWORK_TYPE_EVDO_B) {
                return NETWORK_TYPE_3G;
            } else if (subType == TelephonyManager.NETWORK_TYPE_LTE) {
                return NETWORK_TYPE_4G;
            }
        } else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return NETWORK_TYPE_ETHERNET;
        }
        return NETWORK_TYPE_UNKNOWN;
    }

    /**
     * Returns the first non-loopback address of the requested family in interface enumeration
     * order, or "" when none matches or the enumeration throws.
     */
    public static String getIpAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String thisAddr = addr.getHostAddress();
                        // A colon appears only in IPv6 literals, so its absence marks an IPv4
                        // address.
                        boolean isIPv4 = thisAddr.indexOf(':') < 0;
                        if (useIPv4) {
                            if (isIPv4)
                                return thisAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = thisAddr.indexOf('%'); // drop ip6 zone suffix
                                // e.g. "fe80::1%wlan0" becomes "FE80::1".
                                return delim < 0 ? thisAddr.toUpperCase() : thisAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        } // exceptions are ignored
        return "";
    }

    /*
     * Get ip addresses of Ethernet connections
     */
    public static String getEthernetIp(Context mContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return "";
        }

        // Only Ethernet networks contribute; each link address is appended with a trailing space
        // in InetAddress.toString form, unlike getGateway, which strips the first slash.
        Network[] networks = getConnectManager(mContext).getAllNetworks();
        StringBuilder ips = new StringBuilder();
        for (Network network : networks) {
            NetworkInfo netWorkInfo = getConnectManager(mContext).getNetworkInfo(network);
            if (netWorkInfo == null) {
                LogDog.u(TAG, "netWorkInfo == null ");
                continue;
            }
            if (netWorkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                LinkProperties properties = getConnectManager(mContext).getLinkProperties(network);
                if (properties != null) {
                    List<LinkAddress> addresses = properties.getLinkAddresses();
                    for (int i = 0; i < addresses.size(); i++) {
                        ips.append(addresses.get(i).getAddress().toString());
                        ips.append(" ");
                    }
                }
            }
        }
        Log.i(TAG, "ip=" + ips.toString());
        return ips.toString();
    }


    public static String getEthernetSubnetMask(Context mContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return "";
        }

        Network[] networks = getConnectManager(mContext).getAllNetworks();
        StringBuilder ips = new StringBuilder();
        for (Network network : networks) {
            NetworkInfo netWorkInfo = getConnectManager(mContext).getNetworkInfo(network);
            if (netWorkInfo == null) {
                LogDog.u(TAG, "netWorkInfo == null ");
                continue;
            }
            if (netWorkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                LinkProperties properties = getConnectManager(mContext).getLinkProperties(network);
                if (properties != null) {
                    List<LinkAddress> addresses = properties.getLinkAddresses();
                    if (addresses != null) {
                        for (int i = 0; i < addresses.size(); i++) {
                            // Emits prefix lengths, not dotted masks: a /24 address adds "24 ", so
                            // two Ethernet addresses might give "24 64 ".
                            ips.append(addresses.get(i).getPrefixLength());
                            ips.append(" ");
                        }
                    }
                }
            }
        }
        Log.i(TAG, "subnetMask=" + ips.toString());
        return ips.toString();
    }

    public static List<String> getDNS(Context mContext) {
        List<String> dns = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return dns;
        }

        String result;
        // Unlike the Ethernet readers, this gathers DNS servers from every network, so one server
        // can appear once for each network that lists it.
        Network[] networks = getConnectManager(mContext).getAllNetworks();
        StringBuilder ips = new StringBuilder();
        for (Network network : networks) {
            LinkProperties properties = getConnectManager(mContext).getLinkProperties(network);
            if (properties != null) {
                List<InetAddress> dnses = properties.getDnsServers();
                for (int i = 0; i < dnses.size(); i++) {
                    result = dnses.get(i).getHostAddress();
                    dns.add(result);
                    ips.append(result);
                    ips.append(" ");
                }
            }
        }
        Log.i(TAG, "dnses=" + ips.toString());
        return dns;
    }

    public static List<String> getGateway(Context context) {
        List<String> gateways = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return gateways;
        }

        // Ethernet networks contribute their route gateways and Wi-Fi networks the DHCP gateway
        // from ULWiFiUtils; other types add nothing.
        Network[] networks = getConnectManager(context).getAllNetworks();
        StringBuilder gateway = new StringBuilder();
        for (Network network : networks) {
            NetworkInfo netWorkInfo = getConnectManager(context).getNetworkInfo(network);
            if (netWorkInfo == null) {
                LogDog.u(TAG, "netWorkInfo == null ");
                continue;
            }
            int type = netWorkInfo.getType();
            if (type == ConnectivityManager.TYPE_ETHERNET) {
                LinkProperties properties = getConnectManager(context).getLinkProperties(network);
                if (properties != null) {
                    List<RouteInfo> routes = properties.getRoutes();
                    for (int i = 0; i < routes.size(); i++) {
                        String temp = routes.get(i).getGateway().toString();
                        // Drops routes whose gateway is the unspecified address, i.e.
                        // directly connected routes.
                        if (!temp.contains("0.0.0.0") && !routes.get(i).getGateway().isAnyLocalAddress()) {
                            if (temp.startsWith("/")) {
                            }
                            temp = temp.replaceFirst("/", "");
                            gateway.append(temp);
                            gateway.append(" ");
                            gateways.add(temp);
                        }
                    }
                }
            } else if (type == ConnectivityManager.TYPE_WIFI) {
                gateway.append(ULWiFiUtils.getGateway(context));
                // Each Wi-Fi network adds one entry, which is "" when ULWiFiUtils finds no DHCP
                // info.
                gateways.add(ULWiFiUtils.getGateway(context));
            }
        }
        Log.i(TAG, "gateway=" + gateway.toString());
        return gateways;
    }

    public static String getSSID(Context mContext) {
        // Compares against the exact label from getCurrentNetType(Context), so a null context, no
        // active network or a mock label other than "WiFi" yields "".
        if (getCurrentNetType(mContext).equals("WiFi")) {
            return ULWiFiUtils.getSSID(mContext);
        }
        return "";
    }

    public static String getBSSID(Context mContext) {
        if (getCurrentNetType(mContext).equals("WiFi")) {
            return ULWiFiUtils.getBSSID(mContext);
        }
        return "";
    }


    // ConnectivityManager.getLinkProperties api added when SDK_INT>=21.
    public static String getSubnetMask(Context mContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return "";
        }

        if (getCurrentNetType(mContext).equals("ETHERNET")) {
            Log.i(TAG, "getSubnetMask: " + getEthernetSubnetMask(mContext));
            return getEthernetSubnetMask(mContext);
        } else {
            Log.i(TAG, "getSubnetMask: " + ULWiFiUtils.getSubnetMask(mContext));
            return ULWiFiUtils.getSubnetMask(mContext);
        }
    }

    public static int getRssi(Context mContext) {
        if (getCurrentNetType(mContext).equals("WiFi")) {
            return ULWiFiUtils.getRssi(mContext);
        }

        // 0 stands for no Wi-Fi reading; ULWiFiUtils also returns 0 when it has no connection
        // info.
        return 0;
    }

    /**
     * The first non-null result is kept for the process, so later context arguments are ignored; a
     * null context before the cache is filled throws NullPointerException.
     */
    private static ConnectivityManager getConnectManager(Context context) {
        if (sConnectManager == null)
            synchronized (ULNetworkUtils.class) {
                if (sConnectManager == null)
                    sConnectManager = (ConnectivityManager)
                            context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
        return sConnectManager;
    }

    public static String list2String(List<String> dns) {
        StringBuilder DNS = new StringBuilder();
        for (String s : dns) {
            DNS.append(s);
            DNS.append(" ");
        }
        return DNS.toString();
    }
}
