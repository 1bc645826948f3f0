/*
 * An OkHttp interceptor that looks up each request's full URL in ResWizard. On a hit it builds a
 * 200 response locally from the package bytes, and the network is never used. On a miss the chain
 * goes on unchanged. getMimeType gives the local response its Content-Type from the URL's
 * extension.
 */
package com.obdetro.reswizard.okhttp;

import android.webkit.MimeTypeMap;

import com.obdetro.reswizard.core.ResWizard;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Okio;

/** Answers a request from the loaded resource packages when one holds its URL; else the network does. */
public class ResourceWizardInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();
        InputStream in = ResWizard.getInstance().getResource(url);
        if (in == null) {
            return chain.proceed(request);
        }
        String mimeType = getMimeType(url);
        // The body streams from the resource, and its content length is what in.available()
        // reports at this moment.
        return new Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(200)
                .message("OK")
                .header("Content-Type", mimeType)
                .body(ResponseBody.create(MediaType.parse(mimeType), in.available(), Okio.buffer(Okio.source(in))))
                .build();
    }

    /** The MIME type by the URL's file extension; JS bundles are application/javascript. */
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if ("js".equals(extension) || "bundle".equals(extension)) {
            return "application/javascript";
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Extensions the platform map doesn't know, and URLs with no extension, fall back to
        // application/octet-stream.
        return mimeType == null ? "application/octet-stream" : mimeType;
    }
}
