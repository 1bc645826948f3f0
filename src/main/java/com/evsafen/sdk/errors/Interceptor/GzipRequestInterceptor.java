package com.evsafen.sdk.errors.Interceptor;

import com.evsafen.sdk.uelog.okhttp.GZipUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends each request body gzipped, with "Content-Encoding: gzip"; a request without a body or
 * already encoded goes as it is.
 */
public class GzipRequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        // A body that already has a Content-Encoding is sent unchanged, so it is never compressed
        // twice.
        if (original.body() == null || original.header("Content-Encoding") != null) {
            return chain.proceed(original);
        }
        // Method and URL stay the same; only the body and this one header change.
        return chain.proceed(original.newBuilder()
                .header("Content-Encoding", "gzip")
                .method(original.method(), GZipUtil.convertToRequestbodyWithGZip(original.body()))
                .build());
    }
}
