/*
 * Sends a message as a multipart form to LogDog.SendMailUrl, with the tag in the subject and the
 * receiver list as one field. An IOException schedules an identical runnable after three seconds,
 * with no limit on attempts. A non-2xx status or a ret that is not true is reported through
 * LogDog.f and is not retried.
 */
package com.evsafen.sdk.tool;

import android.text.TextUtils;

import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

class SendMailRunnable implements Runnable {
    private String tag;
    private String msg;
    private String recever;
    private String TAG = "SendMailRunnable";

    SendMailRunnable(String tag, String msg, String recever) {
        this.tag = tag;
        this.msg = msg;
        this.recever = recever;
    }

    @Override
    public void run() {
        // All three values must be non-empty; otherwise nothing is sent and nothing is retried.
        if (TextUtils.isEmpty(msg) || TextUtils.isEmpty(tag) || TextUtils.isEmpty(recever)) {
            LogDog.e(TAG,"sendEmail is empty!");
            return;
        }
        LogDog.e(TAG,(("msgInfo: " + msg)));
        MultipartBody.Builder builder = (new MultipartBody.Builder()).setType(MultipartBody.FORM);

        // The tag is appended to a fixed subject prefix.
        builder.addFormDataPart("subject", "来自LogDog的邮件 " + tag);
        builder.addFormDataPart("content", msg);
        // The receiver string is sent exactly as given, as a single form field.
        builder.addFormDataPart("receivers", recever);

        Request request = (new Request.Builder())
                .post(builder.build())
                .url(LogDog.SendMailUrl)
                .build();
        OkHttpClient client = OkHttpClientProvider.getOkHttpClient();

        client
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // The retry is scheduled first and the failure logged afterwards. Each
                        // attempt on failure schedules one more, so this continues while the
                        // failures do.
                        LogDog.mHandler.postDelayed(new SendMailRunnable(tag, msg, recever), 3000);
                        LogDog.e(TAG,("send mail onFailure :" + e.getMessage()));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        try {
                            if (response.isSuccessful()) {
                                String body = response.body().string();
                                if (new JSONObject(body).optBoolean("ret", false)) {
                                    LogDog.i(TAG,("send mail Successed"));
                                } else {
                                    // A rejected mail is reported through LogDog.f with a fixed
                                    // receiver array rather than retried.
                                    LogDog.f(TAG,("send mail onFailure body:" + body), false, new String[]{"RECEIVER_ID_PLACEHOLDER"});
                                }
                            } else {
                                LogDog.f(TAG,("send mail onFailure code=" + response.code()), false, new String[]{"RECEIVER_ID_PLACEHOLDER"});
                            }
                            // Reached only when no exception occurred; a body that is not JSON
                            // jumps to the catch block instead.
                            response.close();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
