/*
 * Hook that receives an OkHttp client builder and returns the client built from it.
 */
package com.evsafen.sdk.okhttp3;

import okhttp3.OkHttpClient;

public interface OkHttpClientFactory {
    OkHttpClient replace(OkHttpClient.Builder origin);
}
