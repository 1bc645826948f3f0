/*
 * Resolves a domain through the platform resolver with InetAddress.getAllByName and turns the
 * addresses into a ResolveResult. An empty or null domain and any lookup exception both return the
 * shared empty result, so lookup does not return null.
 */
package com.tencent.msdk.dns.resolve.local;

import android.text.TextUtils;

import com.tencent.msdk.dns.base.logging.Logger;
import com.tencent.msdk.dns.core.resolve.DnsResolver;
import com.tencent.msdk.dns.resolve.result.AddressList;
import com.tencent.msdk.dns.resolve.result.DnsResultParser;

import java.net.InetAddress;

public class LocalDnsResolver extends DnsResolver {
    @Override
    public AddressList doResolve(String domain) {
        return lookup(domain);
    }

    public ResolveResult lookup(String domain) {
        if (TextUtils.isEmpty(domain)) {
            return ResolveResult.empty();
        }
        Logger.debug("LocalDns(domain:" + domain + ") start.");
        // Records the calling thread with the base resolver before the blocking lookup begins.
        setResolveThread(Thread.currentThread());
        try {
            return DnsResultParser.fromAddresses(InetAddress.getAllByName(domain));
        } catch (Exception e) {
            return ResolveResult.empty();
        }
    }
}
