/*
 * Implements UpLoad by sending a log file as a multipart form to an endpoint chosen by
 * GlobalEnv.isProduct(), gzip-compressing it first when UELogHelper enables compression. The
 * request goes through OkHttp's async queue, but upload blocks the caller on a latch until the
 * callback runs. The result is true only for a successful HTTP response, and the callback removes
 * the compressed copy through GZipUtils.
 */
package com.evsafen.sdk.blog;

import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.GZipUtils;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BLogUpLoadImpl implements UpLoad {
    private static final String TAG = "BLogUpLoadImpl";

    /**
     * The endpoint is fixed once, when the class initializes.
     */
    public static final String URL = GlobalEnv.isProduct() ? "https://logs.example/uelog/logging/upload" :
        "http://logs-beta.example/logging/upload";

    private static HttpUrl httpUrl = HttpUrl.get(URL);

    private final OkHttpClient mOkHttpClient;

    public BLogUpLoadImpl() {
        mOkHttpClient = OkHttpClientProvider.getOkHttpClient();
    }

    @Override
    public boolean upload(String filePath) {
        Log.d(TAG, "upload 执行，" + filePath);
        // An empty path or a missing file returns false without sending anything.
        if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
            String compressDirPath = filePath;
            if (UELogHelper.sLocalLogEnableCompression) {
                // The gzip form field tells the server whether this compressed path or the
                // original file was sent.
                compressDirPath = GZipUtils.compress(filePath);
            }
            try {
                RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), new File(compressDirPath));
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", "file", fileBody)
                        .addFormDataPart("gzip", UELogHelper.sLocalLogEnableCompression?"1":"0")
                        .build();
                // The path is split on a literal $ (escaped for the regex); in "a$b$1-2-3-4-5" the
                // last piece has five dash-separated parts, so it is sent as uniqueKey. A path
                // without $ gives one piece and no parameter.
                String[] arr = filePath.split("\\$");
                // 文件名中最后一个$之后若是uniqueKey，则作为查询参数带上
                HttpUrl url = httpUrl;
                if (arr.length > 1 && (arr[arr.length - 1].split("-")).length == 5) {
                    url = httpUrl.newBuilder().addQueryParameter("uniqueKey", arr[arr.length - 1]).build();
                }
                Request request = new Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .build();
                return uploadFromAsync(request, compressDirPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "该文件不存在!");
        }

        return false;
    }

    /**
     * 同步上传
     */
    private boolean uploadFromSync(Request request) {
        Response response = null;
        try {
            response = mOkHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * success is written on the callback thread before countDown, and the latch makes that write
     * visible after await. If the wait is interrupted, the current value is returned.
     */
    private boolean uploadFromAsync(Request request, final String filePath) {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final boolean[] success = {false};
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                countDownLatch.countDown();
                GZipUtils.removeCompressFile(filePath);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    success[0] = true;
                }
                // The latch is released before the response is closed and the copy removed, so
                // upload can return while that cleanup is still running.
                countDownLatch.countDown();
                response.close();
                GZipUtils.removeCompressFile(filePath);
            }
        });
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return success[0];
    }

    /**
     * Returns the base URL, without any uniqueKey parameter.
     */
    public static HttpUrl getHttpUrl() {
        return httpUrl;
    }
}
