/*
 * Combines a local lookup result with a parsed resolution record into a DnsResponse shaped by the
 * current network stack. IPv4 comes from the record (source 1) or the local lookup (source 0),
 * while IPv6 is always taken from the local lookup. buildResponse prefers the record's IPv4 and
 * falls back to the local one when the record reports "0". buildResponseDirect takes the record's
 * IPv4 with no fallback. An unknown stack yields a response with both addresses left at their
 * default.
 */
package com.tencent.msdk.dns.resolve.result;

import com.tencent.msdk.dns.base.NetworkStack;
import com.tencent.msdk.dns.core.resolve.http.ParsedDnsRecord;
import com.tencent.msdk.dns.resolve.local.ResolveResult;

public final class DnsResponseBuilder {

    /**
     * 根据当前网络环境构造 DnsResponse
     */
    public static DnsResponse buildResponse(ResolveResult resolveResult, ParsedDnsRecord parsedRecord) {
        // Null inputs are replaced by the shared empty instances, so the getters below need no
        // null checks.
        if (resolveResult == null) {
            resolveResult = ResolveResult.empty();
        }
        if (parsedRecord == null) {
            parsedRecord = ParsedDnsRecord.empty();
        }
        // 1: IPv4, 2: IPv6, 3: IPv4/IPv6 双栈, 其他: 未知
        switch (NetworkStack.currentStack()) {
            case 1: {
                String recordIpv4 = parsedRecord.getIpv4();
                return "0".equals(recordIpv4)
                        ? new DnsResponse(1,
                                new DnsResponse.DnsAddress(resolveResult.getIpv4(), 0),
                                null)
                        : new DnsResponse(1,
                                new DnsResponse.DnsAddress(recordIpv4, 1),
                                null);
            }
            // IPv6-only ignores the record entirely and uses the first local IPv6, or "0" if there
            // is none.
            case 2:
                return new DnsResponse(2,
                        null,
                        new DnsResponse.DnsAddress(resolveResult.getIpv6(), 0));
            // Dual stack uses the same IPv4 fallback as the IPv4-only case and adds the local
            // IPv6.
            case 3: {
                String recordIpv4 = parsedRecord.getIpv4();
                return "0".equals(recordIpv4)
                        ? new DnsResponse(3,
                                new DnsResponse.DnsAddress(resolveResult.getIpv4(), 0),
                                new DnsResponse.DnsAddress(resolveResult.getIpv6(), 0))
                        : new DnsResponse(3,
                                new DnsResponse.DnsAddress(recordIpv4, 1),
                                new DnsResponse.DnsAddress(resolveResult.getIpv6(), 0));
            }
            // Stack 0 or any unexpected value leaves both families at "0" with source -1.
            case 0:
            default:
                return new DnsResponse(0, null, null);
        }
    }

    /**
     * 根据当前网络环境构造 DnsResponse(直接使用解析记录中的 IP)
     */
    public static DnsResponse buildResponseDirect(ResolveResult resolveResult, ParsedDnsRecord parsedRecord) {
        // Null inputs are replaced the same way as in buildResponse.
        if (resolveResult == null) {
            resolveResult = ResolveResult.empty();
        }
        if (parsedRecord == null) {
            parsedRecord = ParsedDnsRecord.empty();
        }
        switch (NetworkStack.currentStack()) {
            // No fallback here: a record IPv4 of "0" passes through as "0" tagged with source 1.
            case 1:
                return new DnsResponse(1,
                        new DnsResponse.DnsAddress(parsedRecord.getIpv4(), 1),
                        null);
            case 2:
                // IPv6 comes from the local lookup, because the record supplies only IPv4 here.
                return new DnsResponse(2,
                        null,
                        new DnsResponse.DnsAddress(resolveResult.getIpv6(), 0));
            // Dual stack pairs the record IPv4 with the local IPv6, again with no fallback.
            case 3:
                return new DnsResponse(3,
                        new DnsResponse.DnsAddress(parsedRecord.getIpv4(), 1),
                        new DnsResponse.DnsAddress(resolveResult.getIpv6(), 0));
            case 0:
            default:
                return new DnsResponse(0, null, null);
        }
    }
}
