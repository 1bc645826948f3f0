/*
 * Resolves one domain by checking the HttpDns cache first and, on a miss, running a LocalDns query
 * and an HttpDns query in parallel on the work executor. The caller waits on a latch of two for at
 * most the configured timeout. run() fills localResult, httpResult and result and then sets done.
 * toReport() and getIps() only read that state, so they must be called after run(); before it they
 * return an empty map or {"0", "0"}. The domain value "0" stands for an empty input and makes
 * run() return at once.
 */
package com.tencent.msdk.dns.core;

import android.text.TextUtils;

import com.tencent.msdk.dns.base.DnsException;
import com.tencent.msdk.dns.base.NetworkStack;
import com.tencent.msdk.dns.base.logging.Logger;
import com.tencent.msdk.dns.base.thread.DnsExecutors;
import com.tencent.msdk.dns.core.config.AppConfig;
import com.tencent.msdk.dns.info.TimedResolver;
import com.tencent.msdk.dns.core.resolve.http.HttpLookup;
import com.tencent.msdk.dns.core.resolve.http.ParsedDnsRecord;
import com.tencent.msdk.dns.resolve.local.LocalDnsResolver;
import com.tencent.msdk.dns.resolve.local.ResolveResult;
import com.tencent.msdk.dns.resolve.result.DnsResponse;
import com.tencent.msdk.dns.resolve.result.DnsResponseBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Dns 解析任务
 */
public final class DnsResolveTask implements Runnable {

    /**
     * 域名
     */
    private String domain = "0";
    /**
     * LocalDns 接口工具
     */
    private TimedResolver<ResolveResult> localLookup;
    /**
     * LocalDns 查询任务
     */
    private QueryTask<ResolveResult> localTask;
    /**
     * LocalDns 查询结果, v4 | v6 地址
     */
    private ResolveResult localResult = ResolveResult.empty();
    /**
     * HttpDns 接口工具
     */
    private TimedResolver<ParsedDnsRecord> httpLookup;
    /**
     * HttpDns 查询任务
     */
    private QueryTask<ParsedDnsRecord> httpTask;
    /**
     * HttpDns 查询结果, ip 地址, Ttl, 客户端 Ip 等信息
     */
    private ParsedDnsRecord httpResult = ParsedDnsRecord.empty();
    /**
     * 合并 LocalDns 和 HttpDns 后的最终解析结果
     */
    private DnsResponse result;
    /**
     * 解析是否完成
     */
    private boolean done = false;
    /**
     * HttpDns 是否命中缓存
     */
    private boolean fromCache = false;

    /**
     * 构造函数
     * @param domain 要查询的域名
     */
    public DnsResolveTask(String domain) {
        // A null or empty domain keeps the value "0", which run() treats as nothing to resolve.
        if (!TextUtils.isEmpty(domain)) {
            this.domain = domain;
        }

        // A DnsException from either resolver constructor is caught here, so the constructor
        // itself never throws it.
        try {
            this.localLookup = new TimedResolver<>(new LocalDnsResolver());
            this.httpLookup = new TimedResolver<>(new HttpLookup());
        } catch (DnsException e) {
        }
    }

    @Override
    public void run() {
        // 1. domain 为空时直接返回
        if ("0".equals(this.domain)) {
            return;
        }
        // 2. 是否在有效缓存中
        this.httpResult = DnsCache.get(this.domain);
        // A non-null entry is a record that has not expired yet, because DnsCache removes each key
        // after 0.75 of its Ttl.
        if (this.httpResult != null)
        {
            Logger.debug("HttpDns cache hit.");
            // 虽然缓存命中, 但是当前是双栈环境, 仍要获取 LocalDns
            if (3 == NetworkStack.currentStack()){
                Logger.debug("Cur network stack is dual stack");
                this.localResult = this.localLookup.lookup(this.domain);
            }
            // 直接封装 LocalDns 和 缓存 HttpDns 返回结果
            this.result = DnsResponseBuilder.buildResponseDirect(this.localResult, this.httpResult);
            // fromCache set to true makes toReport write isCache as "true" and skip the parallel
            // query path.
            this.done = true;
            this.fromCache = true;
            return;
        }
        // 3. HttpDns 没有命中缓存, 开始进行 LocalDns 和 HttpDns 的查询
        httpResult = ParsedDnsRecord.empty();
        // Each QueryTask counts down once after its own lookup returns, so await succeeds only
        // when both lookups have finished.
        CountDownLatch query_latch = new CountDownLatch(2);
        // 1. 构造 LocalDns 查询任务
        localTask = new QueryTask<>(query_latch, this.localLookup, this.domain);
        // 2. 构造 HttpDns 查询任务
        httpTask = new QueryTask<>(query_latch, this.httpLookup, this.domain);
        // 3. 将两个查询任务提交到线程池执行
        DnsExecutors.workExecutor.execute(this.localTask);
        DnsExecutors.workExecutor.execute(this.httpTask);

        // 4. 流程超时
        boolean timeout = true;
        try {
            // await returns false when the timeout elapses first; an InterruptedException leaves
            // timeout at true.
            timeout = !query_latch.await(AppConfig.getTimeout(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }

        if (timeout) {
            Logger.debug("LocalDns interrupt.");
            // On a timeout both resolvers are reset and their latency is recorded as the full
            // timeout, for example 1000 ms with the default configuration.
            this.localLookup.reset();
            Logger.debug("HttpDns interrupt.");
            this.httpLookup.reset();
            this.localLookup.setLastLatencyMs(AppConfig.getTimeout());
            this.httpLookup.setLastLatencyMs(AppConfig.getTimeout());
        }
        // 5. 获取 LocalDns 查询结果并设置到最终结果中
        ResolveResult localRet = this.localTask.getResult();
        // A task still running after the timeout has a null result, so the empty default set
        // earlier is kept.
        if (localRet != null) {
            this.localResult = localRet;
        }
        // 6. 获取 HttpDns 查询结果并设置到最终结果中
        ParsedDnsRecord httpRet = this.httpTask.getResult();
        // Same rule for HttpDns: a null result keeps ParsedDnsRecord.empty(), whose Ttl is 0 and
        // client ip "0" in the report.
        if (httpRet != null) {
            this.httpResult = httpRet;
        }
        // 7. 综合 LocalDns 和 HttpDns 查询结果进行封装
        this.result = DnsResponseBuilder.buildResponse(this.localResult, this.httpResult);
        // 8. 更新结束标志
        this.done = true;
        // 9. 更新缓存命中标志
        this.fromCache = false;
    }

    /**
     * Builds the report parameters for this resolution; every value depends on the fields that
     * run() filled in.
     */
    public Map<String, String> toReport() {
        Map<String, String> params = new HashMap<>(9);
        if (!this.done) {
            return params;
        }
        params.put("domain", this.domain);
        params.put("dns", this.result.toString());
        params.put("isCache", String.valueOf(this.fromCache));
        params.put("ldns_ip", getLdnsIp());
        params.put("ldns_time", String.valueOf(this.localLookup.getLastLatencyMs()));
        params.put("hdns_ip", getHdnsIp());
        params.put("ttl", String.valueOf(this.httpResult.getTtl()));
        params.put("clientIP", this.httpResult.getClientIp());
        params.put("hdns_time", String.valueOf(this.httpLookup.getLastLatencyMs()));
        return params;
    }

    /**
     * Until run() has completed, this returns the same {"0", "0"} placeholder that HttpDns uses
     * for failures.
     */
    public String[] getIps() {
        if (!this.done) {
            return new String[] { "0", "0" };
        }
        return this.result.getAddresses();
    }

    private String getLdnsIp() {
        if (("0".equals(this.localResult.getIpv4())) && ("0".equals(this.localResult.getIpv6()))){
            return "";
        }
        return this.localResult.getIpv4() + "," + this.localResult.getIpv6();
    }

    private String getHdnsIp() {
        return this.httpResult.getIpString();
    }
}
