/*
 * Contract for a resolver that returns an AddressList subtype for a domain and passes each result
 * to one registered listener.
 */
package com.tencent.msdk.dns.core.resolve;

import com.tencent.msdk.dns.resolve.result.AddressList;

public abstract interface Resolver<T extends AddressList>
{
    public abstract void setListener(Resolver.ResolveListener<T> listener);

    public abstract T lookup(String paramString);

    public static abstract interface ResolveListener<T extends AddressList>
    {
        public abstract void onResult(T paramAddressList);
    }
}
