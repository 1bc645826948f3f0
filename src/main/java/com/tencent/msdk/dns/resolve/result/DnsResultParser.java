/*
 * Converts raw resolution output into result objects. fromAddresses turns an InetAddress array
 * into address strings for a ResolveResult. parse splits a record string made of
 * semicolon-separated IPs, a TTL and a path, in one of two field orders chosen by ttlPrior. A
 * string that does not match, or whose TTL is not a number, yields the empty ParsedDnsRecord.
 */
package com.tencent.msdk.dns.resolve.result;

import com.tencent.msdk.dns.core.resolve.http.ParsedDnsRecord;
import com.tencent.msdk.dns.resolve.local.ResolveResult;

import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DnsResultParser {

    /**
     * Suffix form is ips|path,ttl. The greedy first group ends at the last '|' that has a comma
     * after it, and the TTL follows the last comma.
     */
    private static final Pattern SUFFIX_TTL_PATTERN = Pattern.compile("(.*)\\|(.*),(.*)");
    /**
     * Prefix form is ips,ttl|path. The first group ends at the last comma that has a '|' after it,
     * and the path follows the last '|'.
     */
    private static final Pattern PREFIX_TTL_PATTERN = Pattern.compile("(.*),(.*)\\|(.*)");

    public static ResolveResult fromAddresses(InetAddress[] addresses) {
        if (addresses == null) {
            return ResolveResult.empty();
        }
        String[] addressArray = new String[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            // Null entries become empty strings, so the array keeps its length and positions.
            if (addresses[i] != null) {
                addressArray[i] = addresses[i].getHostAddress();
            } else {
                addressArray[i] = "";
            }
        }
        return new ResolveResult(addressArray);
    }

    public static ParsedDnsRecord parse(String domain, boolean ttlPrior) {
        // A true ttlPrior selects the prefix form, where the TTL comes before the path.
        return ttlPrior ? parsePrefixTtl(domain) : parseSuffixTtl(domain);
    }

    private static ParsedDnsRecord parseSuffixTtl(String domain) {
        if (domain == null) {
            return ParsedDnsRecord.empty();
        }
        Matcher matcher = SUFFIX_TTL_PATTERN.matcher(domain);
        try {
            if (matcher.matches() && matcher.groupCount() == 3) {
                String ipListString = matcher.group(1);
                // String.split drops trailing empty strings, so "a;b;" gives two entries.
                String[] ipListArray = ipListString.split(";");
                long ttl = Long.parseLong(matcher.group(3));
                String path = matcher.group(2);
                return new ParsedDnsRecord(ipListArray, ttl, path);
            }
        } catch (Exception ignored) {
        }
        return ParsedDnsRecord.empty();
    }

    private static ParsedDnsRecord parsePrefixTtl(String domain) {
        if (domain == null) {
            return ParsedDnsRecord.empty();
        }
        Matcher matcher = PREFIX_TTL_PATTERN.matcher(domain);
        try {
            if (matcher.matches() && matcher.groupCount() == 3) {
                String ipListString = matcher.group(1);
                String[] ipListArray = ipListString.split(";");
                long ttl = Long.parseLong(matcher.group(2));
                String path = matcher.group(3);
                return new ParsedDnsRecord(ipListArray, ttl, path);
            }
        } catch (Exception ignored) {
        }
        return ParsedDnsRecord.empty();
    }
}
