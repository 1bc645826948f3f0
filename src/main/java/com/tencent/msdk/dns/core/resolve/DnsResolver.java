/*
 * Base for resolvers. lookup marks the resolver as running around the subclass's doLookup and
 * then, if a listener is set, hands it the result before returning. cancel acts only while a
 * lookup is running: it sets cancelled and interrupts the thread recorded by setThread.
 */
package com.tencent.msdk.dns.core.resolve;

import com.tencent.msdk.dns.resolve.result.AddressList;

/**
 * 解析器基类, 记录解析状态并在解析完成后回调监听器
 */
public abstract class DnsResolver<T extends AddressList>
        implements Resolver<T>
{
    private Resolver.ResolveListener<T> callback;
    private volatile boolean running = false;
    private volatile boolean cancelled = false;
    private Thread thread = null;

    @Override
    public void setListener(Resolver.ResolveListener<T> callback) {
        this.callback = callback;
    }

    @Override
    public T lookup(String domain)
    {
        this.running = true;
        T result = doLookup(domain);
        this.running = false;
        if (this.callback != null) {
            // The listener runs on the lookup thread before the caller gets the result, so
            // QueryTask caches records before counting down its latch.
            this.callback.onResult(result);
        }
        return result;
    }

    public void cancel()
    {
        if (!this.running) {
            return;
        }
        this.cancelled = true;
        if (this.thread != null) {
            this.thread.interrupt();
        }
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    protected abstract T doLookup(String paramString);
}
