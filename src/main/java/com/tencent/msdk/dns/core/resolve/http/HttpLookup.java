/*
 * HttpDns resolver. It encodes the domain with the DnsId, passes the request url through
 * AppConfig.encrypt, reads the response and parses the last decoded line into a ParsedDnsRecord.
 * Any exception gives the empty record. ParsedDnsRecord.isValid rejects that record, so QueryTask
 * does not cache it.
 */
package com.tencent.msdk.dns.core.resolve.http;

import android.text.TextUtils;

import com.tencent.msdk.dns.base.logging.Logger;
import com.tencent.msdk.dns.base.logging.UrlCodec;
import com.tencent.msdk.dns.core.config.AppConfig;
import com.tencent.msdk.dns.core.resolve.DnsResolver;
import com.tencent.msdk.dns.resolve.result.AddressList;
import com.tencent.msdk.dns.resolve.result.DnsResultParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * HttpDns 服务接口工具类
 */
public class HttpLookup
        extends DnsResolver
{
    @Override
    protected AddressList doLookup(String domain)
    {
        return queryHttpDns(domain);
    }

    protected ParsedDnsRecord queryHttpDns(String domain)
    {
        if (TextUtils.isEmpty(domain)) {
            return ParsedDnsRecord.empty();
        }
        Logger.debug(new StringBuilder().append("HttpDns(domain:").append(domain).append(") start.").toString());

        // The calling thread is recorded so that DnsResolver.cancel can interrupt this blocking
        // request.
        setThread(Thread.currentThread());

        ParsedDnsRecord record = null;
        BufferedReader httpReader = null;
        String line = null;
        String response = null;
        try
        {
            String dnsId = AppConfig.getDnsId();
            String url = AppConfig.encrypt(UrlCodec.encode(domain, dnsId));
            Logger.debug(new StringBuilder().append("httpDnsUrl:").append(url).toString());

            URLConnection httpConnection = new URL(url).openConnection();
            // The connect step and each read are limited separately by the configured timeout.
            httpConnection.setConnectTimeout(AppConfig.getTimeout());
            httpConnection.setReadTimeout(AppConfig.getTimeout());
            httpReader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
            // Every line is decoded, but each one overwrites response, so only the last line
            // reaches the parser.
            while ((line = httpReader.readLine()) != null) {
                response = UrlCodec.parseResponse(line, dnsId);
            }
            record = DnsResultParser.parse(response, AppConfig.isEncrypted());
        } catch (Exception e) {
            // Timeouts, network errors and parse errors all end in the shared empty record.
            record = ParsedDnsRecord.empty();
        } finally {
            if (httpReader != null) {
                try {
                    httpReader.close();
                }
                catch (IOException iOException) {}
            }
        }
        return record;
    }
}
