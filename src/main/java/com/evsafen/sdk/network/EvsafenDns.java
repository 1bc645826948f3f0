/*
 * Resolves host names for OkHttp, using HttpDns when SdkInitHelper.sHttpDnsEnable is set and the
 * system resolver otherwise. A per-thread slot lets a caller find out whether a lookup's result
 * came from DNS: call recordDns, run the request on the same thread, then read and clear the flag
 * with fromHttpDns.
 */
package com.evsafen.sdk.network;

import com.evsafen.sdk.SdkInitHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

public class EvsafenDns implements Dns {
    public static final String TAG = "EvsafenDns";
    private static final String IP_PATTERN = "((25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))";

    /**
     * A null slot means this thread is not recording, and lookup leaves it untouched; recordDns
     * arms it with false.
     */
    private ThreadLocal<Boolean> dnsStore = new ThreadLocal<>();

    void recordDns() {
        dnsStore.set(false);
    }

    boolean fromHttpDns() {
        Boolean fromHttpDns = dnsStore.get();
        // Removing the value means each recordDns is read once; without a prior recordDns this
        // returns false.
        dnsStore.remove();
        return fromHttpDns != null && fromHttpDns;
    }


    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {

        if (!SdkInitHelper.sHttpDnsEnable) {
            return SYSTEM.lookup(hostname);
        }
        try {
            HttpDns.HttpDnsIP ipListByHost = HttpDns.getIpListByHost(hostname);

            // Only armed threads get the fromDns value stored, so stray lookups do not leave
            // values behind.
            if (dnsStore.get() != null) {
                dnsStore.set(ipListByHost.fromDns);
            }
            return ipListByHost.addresses;
        } catch (UnknownHostException e) {
            // The HttpDns failure is kept as the cause of the rethrown exception.
            UnknownHostException unknownHostException =
                    new UnknownHostException("Broken system behaviour for dns lookup of " + hostname);
            unknownHostException.initCause(e);
            throw unknownHostException;
        }
    }
}
