package com.tencent.msdk.dns.core;

import android.text.TextUtils;

import com.tencent.msdk.dns.base.logging.Logger;
import com.tencent.msdk.dns.base.thread.DnsExecutors;
import com.tencent.msdk.dns.core.resolve.http.ParsedDnsRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dns 缓存
 */
public final class DnsCache
{
    /**
     * 保存 domain - ParsedDnsRecord(包括 ip 地址, Ttl 等信息) 的缓存映射
     */
    private static Map<String, ParsedDnsRecord> cache = new ConcurrentHashMap<String, ParsedDnsRecord>();
    /**
     * 缓存过期任务列表
     */
    private static List<Runnable> cleanTasks = new CopyOnWriteArrayList<Runnable>();

    /**
     * 设置缓存, 即 domain -> ParsedDnsRecord, 对于 Ttl, 系统默认取 0.75 个 Ttl 值
     * @param domain 解析域名
     * @param record Dns 解析后的数据包
     * @return 是否设置成功
     */
    public static boolean put(String domain, ParsedDnsRecord record) {
        // An empty domain or an invalid record is refused, and no expiry is scheduled.
        if ((TextUtils.isEmpty(domain)) || (!ParsedDnsRecord.isValid(record))) {
            return false;
        }

        // 存储 domain - ParsedDnsRecord 缓存映射
        cache.put(domain, record);
        // 设置缓存清除任务, 该任务会在 Ttl 过期后, 清除掉 domain - ParsedDnsRecord 缓存映射
        DnsExecutors.mainExecutor.executeDelayed(new ExpireTask(domain), ttlToMillis(record.getTtl()));
        return true;
    }

    /**
     * 根据 domain 获取对应的 ParsedDnsRecord
     * @param domain 解析域名
     * @return Dns 解析后的数据包
     */
    public static ParsedDnsRecord get(String domain) {
        // Null on a miss, which makes DnsResolveTask query both resolvers.
        return cache.get(domain);
    }

    public static void clear() {
        Logger.debug("Cache clean.");
        // Cancelling every pending expiry keeps old tasks from removing entries added after the
        // clear.
        cache.clear();
        for (Runnable task : cleanTasks) {
            DnsExecutors.mainExecutor.cancel(task);
        }
    }

    /**
     * 由以秒为单位的 Ttl 计算缓存时间, 取四分之三个 Ttl
     * @param ttl Dns 返回的 Ttl 值, 单位为秒
     * @return 作为缓存时间的 实际 Ttl 值, 单位为毫秒
     */
    private static long ttlToMillis(long ttl){
        // Keeps three quarters of the TTL. A ttl of 60 s gives 45000 ms, and a ttl of 0 gives a
        // delay of 0 ms.
        return (long)(((double)ttl) * 0.75D * 1000.0D);
    }

    /**
     * DnsCache 的清除缓存任务
     */
    private static class ExpireTask
            implements Runnable
    {
        /**
         * 要清除的域名
         */
        private String mDomain;

        public ExpireTask(String domain) {
            this.mDomain = domain;
            // Registering in the constructor lets clear() cancel the task before it runs.
            cleanTasks.add(this);
        }

        @Override
        public void run() {
            if (!TextUtils.isEmpty(this.mDomain)) {
                Logger.debug("Remove cache of " + this.mDomain + " which is expired.");
                cache.remove(this.mDomain);
            }
            // After it has run, the task removes itself from cleanTasks.
            cleanTasks.remove(this);
        }
    }
}
