/*
 * Holds the address strings from a local lookup and picks out the first IPv4 and the first IPv6
 * entry when asked. Each pick is computed once and cached, and "0" marks that no address of that
 * family was found.
 */
package com.tencent.msdk.dns.resolve.local;

import com.tencent.msdk.dns.base.logging.NetworkUtils2;
import com.tencent.msdk.dns.resolve.result.AddressList;

public final class ResolveResult extends AddressList {
    private static final ResolveResult EMPTY = new ResolveResult(null);
    private String ipv4 = null;
    private String ipv6 = null;

    public ResolveResult(String[] addresses) {
        super(addresses);
    }

    public static ResolveResult empty() {
        return EMPTY;
    }

    public String getIpv4() {
        if (ipv4 == null) {
            // Setting "0" before the scan means a miss is cached as well, so the scan runs at most
            // once.
            ipv4 = "0";
            for (String ip : this.addresses) {
                if (NetworkUtils2.isIpv4(ip)) {
                    ipv4 = ip;
                    break;
                }
            }
        }
        return ipv4;
    }

    public String getIpv6() {
        if (ipv6 == null) {
            ipv6 = "0";
            for (String ip : this.addresses) {
                if (NetworkUtils2.isIpv6(ip)) {
                    ipv6 = ip;
                    break;
                }
            }
        }
        return ipv6;
    }
}
