/*
 * Serializes a map with the shared Jackson ObjectMapper and posts it as JSON to LogDog.SendSMSUrl.
 * Unlike the mail and feng senders, it retries after three seconds on a network error, on a
 * non-2xx status and on a ret that is not true, with no limit on attempts. Each retry serializes
 * the same map again, so any change made to the map between attempts is sent.
 */
package com.evsafen.sdk.tool;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.evsafen.sdk.uelogutil.ULObjectMapperProvider;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

class SendSMSRunnable implements Runnable {
    /**
     * Every retry receives this same map reference.
     */
    private HashMap sendMap;
    private String TAG = "SendSMSRunnable";

    SendSMSRunnable(HashMap sendMap) {
        this.sendMap = sendMap;
    }

    @Override
    public void run() {

        // If serialization fails, msgInfo stays null and the empty check below ends the run, with
        // no retry.
        String msgInfo = null;
        try {
            msgInfo = ULObjectMapperProvider.getObjectMapper().writeValueAsString(sendMap);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(msgInfo)) {
            LogDog.e(("LogDog"),"sendSMS is empty!");
            return;
        }
        LogDog.e(("LogDog"),("smsInfo: " + msgInfo));
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), msgInfo);

        Request request = (new Request.Builder())
                .post(body)
                .url(LogDog.SendSMSUrl)
                .build();

        OkHttpClient client = OkHttpClientProvider.getOkHttpClient();

        client
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Network errors always lead to a fresh attempt with the same map.
                        LogDog.mHandler.postDelayed(new SendSMSRunnable(sendMap), 3000);
                        LogDog.e(TAG,("send sms onFailure :" + e.getMessage()));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        try {
                            if (response.isSuccessful()) {
                                String body = response.body().string();
                                // A body that is not JSON throws and is caught below, so no retry
                                // is scheduled in that case.
                                if (new JSONObject(body).optBoolean("ret", false)) {
                                    LogDog.i(TAG,"send sms Successed");
                                } else {
                                    // A 2xx reply whose ret is false or missing is also retried.
                                    LogDog.mHandler.postDelayed(new SendSMSRunnable(sendMap), 3000);
                                    LogDog.e(TAG,("send sms onFailure body:" + body));
                                }
                            } else {
                                // Any status outside 2xx is retried as well.
                                LogDog.mHandler.postDelayed(new SendSMSRunnable(sendMap), 3000);
                                LogDog.e(TAG,("send sms onFailure code=" + response.code()));
                            }
                            response.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
