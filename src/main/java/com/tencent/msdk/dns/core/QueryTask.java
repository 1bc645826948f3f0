package com.tencent.msdk.dns.core;

import android.text.TextUtils;

import com.tencent.msdk.dns.base.logging.Logger;
import com.tencent.msdk.dns.core.resolve.Resolver;
import com.tencent.msdk.dns.core.resolve.http.ParsedDnsRecord;
import com.tencent.msdk.dns.resolve.result.AddressList;

import java.util.concurrent.CountDownLatch;

/**
 * DNS 查询任务
 */
public final class QueryTask<T extends AddressList>
        implements Runnable {
    /**
     * Latch
     */
    private CountDownLatch latch;
    /**
     * Dns 解析器
     */
    private Resolver<T> lookup;
    /**
     * 查询域名
     */
    private String domain;
    /**
     * 查询结果: LocalDns ResolveResult 或 HttpDns ParsedDnsRecord
     */
    private T result;

    /**
     * 构造函数
     * @param latch Latch
     * @param lookup Dns 解析器
     * @param domain 解析域名
     */
    public QueryTask(CountDownLatch latch, Resolver<T> lookup, String domain) {
        this.latch = latch;
        this.lookup = lookup;
        this.domain = domain;
    }

    @Override
    public void run() {
        // Returns without counting down, so the waiting DnsResolveTask then blocks until its
        // timeout.
        if ((latch == null) || (lookup == null) || (TextUtils.isEmpty(domain))) {
            return;
        }

        // 1. 设置解析器的回调方法, 即: 在 lookup 触发后, 会回调 callback.onResult 方法
        lookup.setListener(new Resolver.ResolveListener<T>(){
            @Override
            public void onResult(T result) {
                // Only HttpDns results are cached. LocalDns ResolveResult values are never stored.
                if ((result == null) || (!(result instanceof ParsedDnsRecord))) {
                    return;
                }

                ParsedDnsRecord record = (ParsedDnsRecord)result;
                // The shared empty record is never cached. Each valid record also schedules its
                // own expiry inside DnsCache.put.
                if (ParsedDnsRecord.isValid(record)) {
                    Logger.debug("Cache httpDns.");
                    // 保存到 domain - result 缓存映射中
                    DnsCache.put(domain, record);
                }
            }
        });

        // 2. 将解析结果赋值给 result
        this.result = this.lookup.lookup(this.domain);
        // 3. 将 CountDownLatch 的计数减一
        this.latch.countDown();
    }

    /**
     * 获取 查询任务 结果
     * @return 查询结果: LocalDns ResolveResult 或 HttpDns ParsedDnsRecord
     */
    public T getResult() {
        // Null if run() has not finished or returned early.
        return this.result;
    }
}
