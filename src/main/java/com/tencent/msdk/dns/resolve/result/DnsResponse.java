/*
 * Holds the answer for one domain as a stack code plus one IPv4 and one IPv6 address, each tagged
 * with its source. The constructor ignores out-of-range stack codes and null addresses, which
 * leaves 0 and the shared default address whose ip is "0".
 */
package com.tencent.msdk.dns.resolve.result;

import com.tencent.msdk.dns.base.NetworkStack;

public final class DnsResponse {
    public int stackType = 0;
    public DnsAddress ipv4 = DnsAddress.DEFAULT;
    public DnsAddress ipv6 = DnsAddress.DEFAULT;

    public DnsResponse(int stackType, DnsAddress ipv4, DnsAddress ipv6) {
        if (NetworkStack.isValidStack(stackType)) {
            this.stackType = stackType;
        }
        if (ipv4 != null) {
            this.ipv4 = ipv4;
        }
        if (ipv6 != null) {
            this.ipv6 = ipv6;
        }
    }

    public String[] getAddresses() {
        // Two entries with IPv4 first; a family that was never set reads "0".
        return new String[]{
                ipv4.ip,
                ipv6.ip
        };
    }

    @Override
    public String toString() {
        return ipv4.ip + "," + ipv6.ip;
    }

    public static class DnsAddress {
        /**
         * Shared by every response that lacks that family, so its public fields must not be
         * modified.
         */
        static final DnsAddress DEFAULT = new DnsAddress();
        public String ip = "0";
        // -1: none, 0: local lookup, 1: parsed record
        public int source = -1;

        private DnsAddress() {
        }

        public DnsAddress(String ip, int source) {
            this.ip = ip;
            this.source = source;
        }
    }
}
