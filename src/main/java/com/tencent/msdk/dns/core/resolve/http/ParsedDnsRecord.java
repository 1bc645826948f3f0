/*
 * HttpDns result: AddressList holds the addresses, and this class adds a Ttl in seconds and the
 * client ip. A shared EMPTY instance means no result, and isValid checks by identity, not by
 * content. getIpString builds its semicolon-joined string on the first call and keeps it.
 */
package com.tencent.msdk.dns.core.resolve.http;

import android.text.TextUtils;

import com.tencent.msdk.dns.base.logging.NetworkUtils2;
import com.tencent.msdk.dns.resolve.result.AddressList;

/**
 * HttpDns 服务返回给用户的 DNS 数据结构
 */
public final class ParsedDnsRecord
        extends AddressList
{
    /**
     * A newly built record with the same empty contents is not EMPTY, so isValid still accepts it.
     */
    private static final ParsedDnsRecord EMPTY = new ParsedDnsRecord(null, 0L, null);
    /**
     * HttpDns 返回的 Ttl 值
     */
    private long ttl = 0L;
    /**
     * 公网 Ip
     */
    private String clientIp = "0";
    /**
     * ip 地址, 以 ; 分割多个地址
     */
    private String ipString = null;

    public ParsedDnsRecord(String[] addresses, long ttl, String clientIp) {
        super(addresses);
        // A Ttl of zero or below stays 0, which DnsCache turns into an expiry delay of 0 ms.
        if (ttl > 0L) {
            this.ttl = ttl;
        }
        // A null or empty client ip keeps the value "0".
        if (!TextUtils.isEmpty(clientIp)) {
            this.clientIp = clientIp;
        }
    }

    public static ParsedDnsRecord empty() {
        return EMPTY;
    }

    public static boolean isValid(ParsedDnsRecord record) {
        return (record != null) && (EMPTY != record);
    }

    public long getTtl()
    {
        return this.ttl;
    }

    public String getClientIp() {
        return this.clientIp;
    }

    public String getIpString() {
        if (this.ipString == null) {
            StringBuilder sbDnsIp = new StringBuilder();
            for (String addr : this.addresses) {
                if (!NetworkUtils2.isValidIp(addr)) {
                    sbDnsIp.setLength(0);
                    break;
                }
                sbDnsIp.append(addr);
                sbDnsIp.append(';');
            }
            if (sbDnsIp.length() > 0) {
                // Drops the trailing ';' left after the last address.
                sbDnsIp.setLength(sbDnsIp.length() - 1);
            }
            this.ipString = sbDnsIp.toString();
            if (TextUtils.isEmpty(this.ipString)) {
                this.ipString = "";
            }
        }
        return this.ipString;
    }

    public String getFirstIp() {
        // Returns "0" when there is no first address or it is not a valid ip.
        if ((this.addresses != null) && (this.addresses.length > 0) && (NetworkUtils2.isValidIp(this.addresses[0]))) {
            return this.addresses[0];
        }
        return "0";
    }
}
