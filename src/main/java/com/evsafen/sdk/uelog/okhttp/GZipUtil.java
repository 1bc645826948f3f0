package com.evsafen.sdk.uelog.okhttp;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

/**
 * Gzip for request bodies; the caller sets "Content-Encoding: gzip".
 */
public class GZipUtil {

    /**
     * The same content type, written through gzip; its length is unknown until written.
     */
    public static RequestBody convertToRequestbodyWithGZip(final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                // -1 makes OkHttp send the body chunked, because the gzipped size is known only
                // after writing.
                return -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing writes the gzip trailer; without it the body ends early. It also closes
                // the sink that was passed in.
                gzipSink.close();
            }
        };
    }
}
