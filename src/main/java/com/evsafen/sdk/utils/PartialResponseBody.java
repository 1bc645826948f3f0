/*
 * A ResponseBody that also deletes a named file from the application's external cache directory
 * when it is closed. Its factories match ResponseBody.create for strings, bytes and a source.
 * PartialInterceptor uses the source form over its cache file and sets the file name, so the
 * download disappears once the caller closes the body.
 */
package com.evsafen.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

import okio.Buffer;
import okio.BufferedSource;

public abstract class PartialResponseBody extends ResponseBody {

    private static final String TAG = "PartialResponseBody";

    /**
     * The file name is relative to the external cache directory. When it is null or empty, close
     * deletes nothing.
     */
    private String fileName;

    public void setFilePath(String path) {
        Log.u(TAG, "设置续传文件名" + path);
        fileName = path;
    }

    @Override
    public void close() {
        // The source is closed first, then the file is deleted.
        super.close();
        if (!TextUtils.isEmpty(fileName)) {//缓存文件需要删除
            Context application = ApplicationUtil.getApplication();
            File externalCacheDir = application.getExternalCacheDir();
            File file = new File(externalCacheDir, fileName);
            if (!file.delete()) {
                Log.u(TAG, "续传文件删除失败");
            }
        }
    }

    /**
     * If a media type has no charset, UTF-8 is used and "; charset=utf-8" is added to the type. A
     * null type stays null and also uses UTF-8.
     */
    public static PartialResponseBody create(MediaType contentType, String content) {
        Charset charset = Util.UTF_8;
        if (contentType != null) {
            charset = contentType.charset();
            if (charset == null) {
                charset = Util.UTF_8;
                contentType = MediaType.parse(contentType + "; charset=utf-8");
            }
        }
        Buffer buffer = new Buffer().writeString(content, charset);
        return create(contentType, buffer.size(), buffer);
    }

    public static PartialResponseBody create(MediaType contentType, byte[] content) {
        Buffer buffer = new Buffer().write(content);
        return create(contentType, content.length, buffer);
    }

    /**
     * The source must not be null. contentLength is reported as given and is not checked against
     * the bytes the source holds.
     */
    public static PartialResponseBody create(final MediaType contentType, final long contentLength,
                                             final BufferedSource content) {
        if (content == null) throw new NullPointerException("source == null");
        return new PartialResponseBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                return contentLength;
            }

            @Override
            public BufferedSource source() {
                return content;
            }
        };
    }
}
