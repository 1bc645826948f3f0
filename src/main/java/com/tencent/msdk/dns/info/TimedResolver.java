/*
 * Wraps a DnsResolver so that each resolve records its wall-clock duration in milliseconds, which
 * getLastLatencyMs then returns. Listener registration and reset go straight to the wrapped
 * resolver. The stored latency is overwritten by every resolve and by setLastLatencyMs.
 */
package com.tencent.msdk.dns.info;

import com.tencent.msdk.dns.base.DnsException;
import com.tencent.msdk.dns.core.resolve.DnsResolver;
import com.tencent.msdk.dns.core.resolve.Resolver;
import com.tencent.msdk.dns.resolve.result.AddressList;

public final class TimedResolver<T extends AddressList> implements Resolver<T> {
    private DnsResolver<T> delegate;
    private int lastLatencyMs = 0;

    public TimedResolver(DnsResolver<T> resolver) {
        // A null resolver raises DnsException, which sneakyThrow rethrows unchecked, so the
        // constructor needs no throws clause.
        try {
            if (resolver == null) {
                throw new DnsException("realDnsImpl == null");
            }
            this.delegate = resolver;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void addListener(ResolveListener<T> listener) {
        this.delegate.addListener(listener);
    }

    @Override
    public T resolve(String domain) {
        long timeBeforeResolve = System.currentTimeMillis();
        T addressList = this.delegate.resolve(domain);
        // The elapsed long is cast to int; for example, a lookup that starts at 1000 and ends at
        // 1250 stores 250.
        lastLatencyMs = (int) (System.currentTimeMillis() - timeBeforeResolve);
        return addressList;
    }

    public void reset() {
        this.delegate.reset();
    }

    public void setLastLatencyMs(int latency) {
        lastLatencyMs = latency;
    }

    public int getLastLatencyMs() {
        return lastLatencyMs;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
