/*
 * Posts receipts for push messages to a given URL, at most once per message and receipt type among
 * the last 100 keys. The body is a form field "data" holding JSON keyed by the message ID. Its
 * value carries the type, the push type, the targets, and a param string that is itself JSON of
 * pid and vid. Sending and retrying are left to RequestRetryHandler, and the outcome is only
 * logged.
 */
package com.garronix.pushcenter;

import android.content.Context;
import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.RequestRetryHandler;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * @description 小米推送消息回执http调用
 */
public class PushMessageReceipt {
    /**
     * 推送服务收到消息
     */
    public static final int TYPE_RECEIVED = 1;

    /**
     * 推送消息被点击
     */
    public static final int TYPE_CLICKED = 2;

    private static final String TAG = "MiPushMessageReceipt";

    //存放最近回执过的100个消息回执(msgId:type)，防止重复上传响应
    public static final Queue<String> msgidQueue = new ArrayDeque<>(100);

    /**
     * 发送推送消息结果的回执
     *
     * @param url      上报url ,为空不上报
     * @param msgId    回执消息ID,为空不上报
     * @param type     回执类型 1收到 2点击
     * @param pushType 上报渠道
     * @param targets  多个target 用逗号 分割 设备的别名（小米需要）等
     */
    public static void sendReceiptIfNeed(Context context, String url, String msgId, int type, String pushType, String targets) {
        //上报url为空 忽略
        if (TextUtils.isEmpty(url)) {
            return;
        }
        //msgId为空 忽略
        if (TextUtils.isEmpty(msgId)) {
            Log.u("PushMessageReceipt", "msgId empty");
            return;
        }

        //同一消息同一回执类型重复 忽略
        String receiptKey = msgId + ":" + type;
        // Keys combine ID and type. For ID "m1", a click ("m1:2") is still sent after a receipt
        // ("m1:1"), but a second click is skipped.
        if (msgidQueue.contains(receiptKey)) {
            Log.i(TAG, "repeat " + receiptKey);
            return;
        }
        // The key is stored before the request is made, so a later call with the same key is
        // skipped even if this send fails.
        msgidQueue.add(receiptKey);
        //防止队列过大
        for (; msgidQueue.size() > 100; ) {
            // Drops the oldest keys first; after the 101st add the earliest key is removed, so a
            // message older than the last 100 keys can be sent again.
            msgidQueue.poll();
        }

        OkHttpClient okHttpClient = OkHttpClientProvider.getOkHttpClient();

        try {
            JSONObject httpData = new JSONObject();
            JSONObject innerData = new JSONObject();
            JSONObject param = new JSONObject();
            param.put("pid", GlobalEnv.getPid());
            param.put("vid", GlobalEnv.getVid());
            // param is stored as a JSON string, not as a nested object.
            innerData.put("param", param.toString());
            innerData.put("type", type);
            innerData.put("pushType", pushType);
            innerData.put("targets", targets);
            //以"data"为键  "messageid"为键下的json为value
            httpData.put(msgId, innerData);
            final String json = httpData.toString();
            FormBody formBody = new FormBody.Builder().add("data", json).build();

            final Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            new RequestRetryHandler(okHttpClient, request, 30000L, 10 * 60 * 1000, true, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.u(TAG, "MiPushReceiptFailure:" + json);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        Log.u(TAG, "MiPushReceiptFailure:" + json);
                    }
                    response.close();
                }
            }).start();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

    }
}
