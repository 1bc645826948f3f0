/*
 * Supplies an OkHttp call factory and tells whether a given domain is supported.
 */
package com.evsafen.sdk.quic;

import okhttp3.Call;

public interface QuicClientFactory {
    Call.Factory get();

    boolean isSupportedDomain(String domain);
}
