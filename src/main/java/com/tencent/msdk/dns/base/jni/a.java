/*
 * Returns Jni.getNetworkStack(), or 0 if that call throws anything, after passing the error to
 * c.b.
 */
package com.tencent.msdk.dns.base.jni;

import com.tencent.msdk.dns.base.logging.c;

public final class a {
    public static int a() {
        try {
            return Jni.getNetworkStack();
        } catch (Throwable e) {
            c.b("Get network stack failed", e);
        }
        return 0;
    }
}
