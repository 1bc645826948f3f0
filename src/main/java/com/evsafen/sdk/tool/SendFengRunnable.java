/*
 * Posts a JSON string asynchronously through the shared OkHttp client to one of two LogDog URLs.
 * On a network failure it either hands the message to LogDog.u when no IP address is found, or
 * schedules a new copy on LogDog.mHandler after three seconds. That retry repeats for as long as
 * the failures continue. Success needs an HTTP 2xx status and a body whose ret is true; other
 * outcomes are only logged, without a retry.
 */
package com.evsafen.sdk.tool;

import android.text.TextUtils;

import com.evsafen.sdk.uelogutil.ULNetworkUtils;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

class SendFengRunnable implements Runnable {
    private boolean isSingal;
    private String msg;
    private String TAG="SendFengRunnable";

    SendFengRunnable(boolean isSingal, String msg) {
        this.isSingal = isSingal;
        this.msg = msg;
    }

    @Override
    public void run() {
        // A null or empty message stops here, before any request is built.
        if (TextUtils.isEmpty(msg)) {
            LogDog.e(("LogDog"),"sendEmail is empty!");
            return;
        }
        LogDog.e(("LogDog"),("msgInfo: " + msg));
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), msg);

        Request request = (new Request.Builder())
                .post(body)
                .url(isSingal ? LogDog.SendFengSUrl : LogDog.SendFengGUrl)
                .build();

        OkHttpClient client = OkHttpClientProvider.getOkHttpClient();
        // enqueue returns immediately and the callbacks run on an OkHttp thread, which is why
        // retries go through LogDog.mHandler.
        client
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        LogDog.e(TAG,("send fengyu onFailure :" + e.getMessage()));
                        // An empty address from getIpAddress(true) is taken to mean there is no
                        // network.
                        if (TextUtils.isEmpty(ULNetworkUtils.getIpAddress(true))) {
                            LogDog.u(TAG, msg); // 无网络时上传日志
                        } else {
                            // A fresh runnable with the same arguments repeats the whole send,
                            // including the empty check.
                            LogDog.mHandler.postDelayed(new SendFengRunnable(isSingal, msg), 3000);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        try {
                            if (response.isSuccessful()) {
                                String body = response.body().string();
                                // A ret that is missing counts as false. A body that is not JSON
                                // throws and is caught below, which skips close.
                                if (new JSONObject(body).optBoolean("ret", false)) {
                                    LogDog.i(TAG,"send fengyu Successed");
                                } else {
                                    LogDog.e(TAG,("send fengyu onFailure body:" + body));
                                }
                            } else {
                                LogDog.e(TAG,("send fengyu onFailure code=" + response.code()));
                            }
                            response.close();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
