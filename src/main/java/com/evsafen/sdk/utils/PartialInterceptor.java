/*
 * Downloads the body of each request marked with the is-partical header into a file in the
 * external cache directory, resuming from the stored length with a Range header when that file
 * already exists. The request is sent again through this class's own OkHttpClient rather than down
 * the chain. A 206 answer is appended to the file and a 200 replaces it. The caller then gets a
 * new 200 response whose PartialResponseBody reads the whole file, and closing that body deletes
 * the file. Calls marked as stoppable go into a static list shared by all instances, so
 * stopDownload cancels them together. Failures are written as JSON through logNet.
 */
package com.evsafen.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONObject;

public class PartialInterceptor implements Interceptor {

    public static final String TAG = "PartialInterceptor";

    /**
     * Requests without this header, whatever its value, pass straight down the chain. The marker
     * headers stay on the forwarded request, because that request is built from the original.
     */
    public static final String PARTICAL_HEADER = "is-partical";

    /**
     * If this header is present, the call is registered so that stopDownload can cancel it.
     */
    public static final String PARTICAL_CAN_STOP = "is-can-stop";

    /**
     * Its value becomes the suffix of the cache file name. Older files with the same suffix but
     * another URL hash are deleted.
     */
    public static final String PARTICAL_FILE_NAME = "fileName";

    /**
     * Its value is parsed with Integer.parseInt as an age in milliseconds. A non-numeric value
     * throws NumberFormatException.
     */
    public static final String PARTICAL_CLEAR_NEED_TIMES = "clear_need_times";

    /**
     * The request runs on this client, so interceptors that come later in the caller's chain are
     * not applied to it.
     */
    private OkHttpClient mOkHttpClient;

    private final File sCacheDir;

    /**
     * Guards calls. The lock and the list are static, so every instance shares one set of
     * cancellable downloads.
     */
    private static final Object callLock = new Object();

    private static List<Call> calls = new ArrayList<>();

    private static void addCall(Call call) {
        Log.u(TAG, "添加一个下载流");
        synchronized (callLock) {
            calls.add(call);
        }
    }

    /**
     * Cancels every registered call and empties the list. This is the only place entries are
     * removed. A call cancelled while in execute makes intercept throw an IOException.
     */
    public static void stopDownload() {
        Log.u(TAG, "关闭下载流" + calls.size());
        synchronized (callLock) {
            for (Call call : calls) {
                call.cancel();
            }
            calls.clear();
        }
    }

    public PartialInterceptor(Context context) {

        sCacheDir = context.getExternalCacheDir();

        // Connections get 30 seconds, and reads and writes get 60 seconds each.
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Uses a default client and purges cache files older than time milliseconds at once.
     */
    public PartialInterceptor(Context context, long time) {
        sCacheDir = context.getExternalCacheDir();
        mOkHttpClient = new OkHttpClient();
        operateLongTimeFile(time);
    }

    public PartialInterceptor(Context context, OkHttpClient okHttpClient) {
        sCacheDir = context.getExternalCacheDir();

        mOkHttpClient = okHttpClient;

    }


    /**
     * Deletes every entry in the external cache directory, not only this class's files, whose
     * lastModified lies at least time milliseconds in the past. For example, with time 86400000 a
     * file last written 25 hours ago is deleted and one written 23 hours ago is kept. A time of 0
     * deletes them all. If listFiles returns null or an empty array, nothing happens.
     */
    private void operateLongTimeFile(long time) {
        Log.u(TAG, "time = " + time);
        File[] files = sCacheDir.listFiles();
        long curTime = System.currentTimeMillis();
        if (files == null || files.length == 0) {
            return;
        }
        for (File file : files) {
            long lastModified = file.lastModified();
            if (curTime - lastModified >= time) {
                boolean delete = file.delete();
                Log.u(TAG, "长时间文件没有修改进行删除" + "fileName:" + file.getName() + "curTime:" + curTime + " lastModified:" + lastModified + "结果:" + delete);
            }
        }

    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        if (request.headers().get(PARTICAL_HEADER) == null) {
            return chain.proceed(request);
        }
        Log.u(TAG, "request.headers().get(PARTICAL_CLEAR_NEED_TIMES)" + request.headers().get(PARTICAL_CLEAR_NEED_TIMES));
        if (request.headers().get(PARTICAL_CLEAR_NEED_TIMES) != null) {
            operateLongTimeFile(Integer.parseInt(request.headers().get(PARTICAL_CLEAR_NEED_TIMES)));
        }
        HttpUrl reqHttpUrl = request.url();
        // The name comes from the full URL, query included, so repeating the same URL resumes the
        // same file.
        String fileName = MD5Util.MD5(reqHttpUrl.toString());
        String fileSuffix = request.headers().get(PARTICAL_FILE_NAME);
        Log.u(TAG, "parFileName" + fileSuffix);
        // With suffix app.apk and URL hash H1, the file becomes H1_app.apk, and a leftover
        // H2_app.apk from another URL is deleted first.
        if (fileSuffix != null) {
            // 删除同后缀但不属于当前地址的旧文件
            File[] files = sCacheDir.listFiles();
            for (File file : files) {
                String name = file.getName();
                if (name.endsWith(fileSuffix) && !name.startsWith(fileName)) {
                    Log.u(TAG, "文件删除结果" + file.delete() + " fileName:" + name);
                }
            }
            //如果需要后缀，添加后缀
            fileName += ("_" + fileSuffix);
        }

        File cacheFile = new File(sCacheDir, fileName);

        File tempFile = cacheFile;

        // An existing file means part of the body is already stored, so only the rest is
        // requested.
        boolean downloaded = cacheFile.isFile();

        Request.Builder builder = request.newBuilder();
        if (downloaded) {
            // With 1000 bytes stored, this sends bytes=1000- to ask for everything from offset
            // 1000 on. An empty existing file sends bytes=0-.
            builder.addHeader("Range", "bytes=" + tempFile.length() + "-").build();
            Log.i(TAG, "Hit file. length= " + tempFile.length());
        }
        Request partialRequest = builder.build();

        Call newCall = mOkHttpClient.newCall(partialRequest);
        if (request.headers().get(PARTICAL_CAN_STOP) != null) {
            addCall(newCall);
        }

        // 执行请求，对结果进行解析
        Response response;
        // On an I/O failure the partial file is kept, so a later attempt can resume from its
        // length.
        try {
            response = newCall.execute();
        } catch (IOException e) {
            logNet(cacheFile, downloaded, partialRequest, null);
            throw e;
        }

        // Any status outside 2xx deletes the file, so the next attempt starts from zero. A 416
        // means the stored length does not fit the remote range. Only 304 and 416 are logged as
        // JSON.
        if (!response.isSuccessful()) {
            if (response.code() == 416) {
                Log.e(TAG, "Range not satisfiable! Local file length=" + cacheFile.length()
                        + " Remote file range = " + response.header("Content-Range"));
            }
            if (response.code() == 304 || response.code() == 416) {
                logNet(cacheFile, downloaded, partialRequest, response);
            }
            cacheFile.delete();
            return response;
        }

        BufferedSink sink = null;
        ResponseBody body = null;
        try {
            body = response.body();
            // Appends only to a 206 answer, so the new range follows the bytes already stored; a
            // server that ignores Range sends the whole file with 200, which replaces them.
            sink = Okio.buffer(Okio.sink(new FileOutputStream(tempFile, response.code() == 206)));
            sink.writeAll(body.source());
            sink.flush();

            // Without a Content-Type, the file is deleted and the network response is returned as
            // it is.
            String contentType = response.header("Content-Type");
            if (TextUtils.isEmpty(contentType)) {
                Log.e(TAG, "Response do not have a response content type: " + reqHttpUrl.toString());
                cacheFile.delete();
                return response;
            }

            // The length reported is the whole file, meaning earlier bytes plus the bytes just
            // written, not only this response's part. The name set here lets close delete the
            // file.
            PartialResponseBody partialResponseBody = PartialResponseBody.create(MediaType.parse(contentType),
                    cacheFile.length(), Okio.buffer(Okio.source(cacheFile)));
            partialResponseBody.setFilePath(cacheFile.getName());

            Log.i(TAG, contentType + cacheFile.length());

            // This response is always 200 and carries the original request. It copies none of the
            // network headers, so the media type is available only through the body's
            // contentType().
            response = new Response.Builder()
                    .request(request)
                    .message("OK")
                    .protocol(Protocol.HTTP_1_1)
                    .body(partialResponseBody)
                    .code(200)
                    .build();

        } catch (Exception e) {
            // An exception happened, check partial file length
            logNet(cacheFile, downloaded, partialRequest, response);
            // Any failure while writing is wrapped in PartialException. The file is left in place
            // for a resume.
            Log.e(TAG, "Exception while writing data", e);
            throw new PartialException(e);
        } finally {
            // Closing the network body does not affect the returned response, which reads from its
            // own file source.
            if (sink != null) {
                try {
                    sink.close();
                } catch (IOException e) {
                }
            }

            if (body != null) {
                try {
                    body.close();
                } catch (Exception e) {
                    //ignore
                }
            }
        }

        return response;
    }

    /**
     * Keeps the cause's message and the cause itself.
     */
    class PartialException extends IOException {
        PartialException(Exception exception) {
            super(exception.getMessage(), exception);
        }
    }

    /**
     * Builds one JSON object with the method, URL, tag, request headers, and, when a response
     * exists, its headers, code and message, plus the file length if the file exists. It hands
     * this to Log.u and swallows any exception. Repeated header names keep only their last value,
     * because JSONObject.put overwrites.
     */
    private void logNet(File cacheFile, boolean downloaded, Request request, Response response) {
        try {
            JSONObject log = new JSONObject();
            log.put("tag", TAG);
            log.put("method", request.method());
            log.put("url", request.url());
            if (request.tag() != null) {
                log.put("tags", request.tag());
            }
            JSONObject header = new JSONObject();
            Headers headers = request.headers();
            int size = headers.size();
            for (int i = 0; i < size; i++) {
                header.put(headers.name(i), headers.value(i));
            }
            log.put("requestHeaders", header);
            if (response != null) {
                JSONObject responseHeader = new JSONObject();
                headers = response.headers();
                size = headers.size();
                for (int i = 0; i < size; i++) {
                    responseHeader.put(headers.name(i), headers.value(i));
                }
                log.put("responseHeader", responseHeader);
                log.put("code", response.code());
                log.put("message", response.message());
            }
            if (cacheFile.isFile()) {
                log.put("fileLength", cacheFile.length());
            }
            Log.u(log);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
