/*
 * Downloads a file over HTTP into the app's private files directory and hands the finished file to
 * a callback. download enqueues an asynchronous request on a client that adds a
 * PartialInterceptor. A network failure posts the same download to the main handler again after
 * ten seconds. A successful response goes to handleResponse, which streams the body into a
 * temporary file and renames it over the target, and the notifier is called only when that
 * produced a file.
 */
package com.evsafen.soupdate;

import android.content.Context;

import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.PartialInterceptor;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class FileDownloader {

    private Context context;

    /**
     * Built per instance from the shared client, so the added interceptor applies only to requests
     * made by this downloader.
     */
    private OkHttpClient httpClient = OkHttpClientProvider.getOkHttpClient()
            .newBuilder().addInterceptor(new PartialInterceptor(ApplicationUtil.getApplication())).build();

    public FileDownloader(Context context) {
        this.context = context;
    }

    public void download(final String url, final String filename, final DownloadNotifier notifier) {
        Request request = new Request.Builder()
                .url(url)
                .addHeader("is-partical", "true")
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Each network failure schedules a whole new download call 10 000 ms later, which
                // enqueues a fresh request with the same arguments.
                HandlerProvider.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        download(url,filename,notifier);
                    }
                },10 * 1000);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A non-2xx response ends here, with no retry and no notifier call.
                if (response.isSuccessful()) {
                    File file = handleResponse(response, filename);
                    if (notifier != null) {
                        if (file != null) {
                            notifier.onDownloadSuccess(file);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns the target only after the body has been fully written and moved into place, or null
     * when writing or the rename fails; the response is closed on every path.
     */
    private File handleResponse(Response response, String filename) {
        BufferedSink sink = null;
        try {
            File target = new File(context.getFilesDir(), filename);
            File temp = new File(context.getFilesDir(), "so.temp");
            if (!temp.getParentFile().exists()) {
                temp.getParentFile().mkdirs();
            }
            if (temp.exists()) {
                temp.delete();
            }

            BufferedSource source = response.body().source();
            sink = Okio.buffer(Okio.sink(temp));
            sink.writeAll(source);
            sink.flush();
            // The existing target is removed first because File.renameTo behaves differently
            // across platforms when the destination already exists.
            if (target.exists()) {
                target.delete();
            }
            if (temp.renameTo(target)) {
                return target;
            }else {
            	return null;
            }
        } catch (IOException e) {
            Log.e("", "", e);
        } finally {
            try {
                response.close();
                Log.d(SoUpdateUtils.LOG_TAG, "close response");
                if (sink != null) {
                    sink.close();
                }
            } catch (IOException e) {
                Log.e("", "", e);
            }
        }
        return null;
    }

    public interface DownloadNotifier {
        public void onDownloadSuccess(File file);
    }
}
