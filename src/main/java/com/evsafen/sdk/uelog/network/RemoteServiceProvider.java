/*
 * Lazily builds one shared RemoteService with double-checked locking. The volatile field makes the
 * fully built instance visible to other threads once it is assigned.
 */
package com.evsafen.sdk.uelog.network;

import com.evsafen.sdk.utils.OkHttpClientProvider;

import okhttp3.OkHttpClient;

public class RemoteServiceProvider {

    private volatile static RemoteService service = null;

    public static RemoteService get() {
        if (service == null) {
            synchronized (RemoteServiceProvider.class) {
                if (service == null) {
                    service = createRemoteService();
                }
            }
        }

        return service;
    }

    private static RemoteService createRemoteService() {

        // The client is derived with newBuilder from the shared OkHttpClient. It keeps that
        // client's settings but follows redirects, including those between http and https.
        OkHttpClient client = OkHttpClientProvider.getOkHttpClient().newBuilder()
                .followRedirects(true)
                .followSslRedirects(true
                ).build();

        return new RemoteService(client);
    }
}
