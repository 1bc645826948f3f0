/*
 * Queues alarm beans and posts them in batches to a logging endpoint. sendAlarm stores the latest
 * bean per key in an insertion-ordered map. A Timer started in the constructor runs every
 * interval, turning the map into a JSON array, clearing it under the same lock and passing the
 * array to sendToServer. sendToServer wraps the array as {"data": [...]}, gzips it and posts it
 * asynchronously, calling itself again on any failure until a shared counter has allowed three
 * attempts. addNativeKey stamps each event with client time, boot time and environment fields.
 */
package com.evsafen.sdk.alarm;

import android.os.SystemClock;
import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.tool.LogDog;
import com.evsafen.sdk.uelog.okhttp.GZipUtil;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报警系统交互类
 */

public class AlarmOPSSendUtils {

    /**
     * Endpoint chosen once at class load from GlobalEnv.isProduct().
     */
    private static final String LOG_URL = GlobalEnv.isProduct() ?
            "https://ms.alarm-prod.example/stat/app/log/v2" : "http://ms.alarm-test.example/stat/app/log/v2";

    /**
     * Millisecond-precision local time pattern used for client_time.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private String TAG = "AlarmOPSSendUtils";
    /**
     * Read each time the timer is scheduled: in the constructor and by setSendAlarmIntervalTime.
     */
    private long mSendIntervalTime = 2 * 60 * 1000;//发送报警间隔时间，默认2分钟
    /**
     * Set to 0 by the timer task before each batch, and back to 0 by sendToServer when it gives up
     * on a batch.
     */
    private int retrySendCount;//发送重试计数，达到3次后放弃

    /**
     * Drain-and-send body; the timer calls its run method from a fresh wrapper task each time it
     * is scheduled.
     */
    private TimerTask mSendAlarmTask;
    private Timer mTimer;
    /**
     * Guarded by this object's monitor: sendAlarm and getSendAlarmsJSON are synchronized, and the
     * timer clears it inside synchronized(this). A second bean for a key before the next drain
     * replaces the first but keeps the key's original position.
     */
    private LinkedHashMap<String,AlarmOPSBean> mSendAlarmsMap ;
    private OkHttpClient mOkHttpClient;

    private static class InnerClass{
        public static AlarmOPSSendUtils mInstance = new AlarmOPSSendUtils();
    }

    private AlarmOPSSendUtils(){
        mSendAlarmsMap = new LinkedHashMap<>();
        init();
    }

    /**
     * 获取发送到服务端对象单例
     * @return 发送到服务端对象单例
     */
    public static AlarmOPSSendUtils getInstance(){
        return InnerClass.mInstance;
    }

    private void init(){
        mOkHttpClient = OkHttpClientProvider.getOkHttpClient();
        mSendAlarmTask = new TimerTask() {
            @Override
            public void run() {
                JSONArray sendAlarms;
                // Building the array and clearing the map under one lock means a bean added by
                // sendAlarm lands either in this batch or in the next, never lost in between.
                synchronized (AlarmOPSSendUtils.this) {
                    sendAlarms = getSendAlarmsJSON();
                    mSendAlarmsMap.clear();//清空缓存
                }
                // Null comes from an empty map or from a JSON error while building; the map is
                // cleared in both cases, so that batch is not sent again.
                if(sendAlarms == null || sendAlarms.length() <= 0){//做空判断，如果为空则不进行发送
                    LogDog.i(TAG,"准备发送报警事件时，事件为空，继续轮询！");
                    return;
                }
                //重置retry次数
                retrySendCount = 0;
                LogDog.i(TAG,"准备发送报警事件，当前size="+ sendAlarms.length());
                sendToServer(sendAlarms);
            }
        };
        // Started from the constructor, so the first drain runs one interval after getInstance is
        // first called.
        startSendAlarmsTimer();
    }

    /**
     * 写入发送报警bean，随着计时器启动会定期发送
     * @param alarmOPSBean 报警类
     */
    public synchronized void sendAlarm(AlarmOPSBean alarmOPSBean){
        if(alarmOPSBean == null){
            return;
        }
        LogDog.i(TAG,"收到要发送的报警事件，key="+alarmOPSBean.getKey());

        // Logs the bean in its alarm_backup JSON form before queuing; the logged string is null if
        // building it failed.
        LogDog.i(TAG, getSendAlarmByOPSBean(alarmOPSBean));
        mSendAlarmsMap.put(alarmOPSBean.getKey(),alarmOPSBean);
    }

    private void startSendAlarmsTimer(){
        // The first run comes one interval after scheduling, and runs then repeat every
        // interval; a new interval replaces the running timer.
        if (mTimer != null) {
            // Cancelling drops the old timer's future runs; a run already in progress finishes.
            mTimer.cancel();
        }
        mTimer = new Timer();
        // A TimerTask can be scheduled only once, so each new Timer gets a fresh wrapper around
        // the shared mSendAlarmTask.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mSendAlarmTask.run();
            }
        }, mSendIntervalTime, mSendIntervalTime);
    }

    public void setSendAlarmIntervalTime(long time){
        // Zero or negative intervals are ignored, as Timer.schedule rejects a non-positive period.
        if(time <= 0){
            return;
        }
        mSendIntervalTime = time;
        startSendAlarmsTimer();
    }

    public void sendToServer(final JSONArray mAlarmArray) {

        try {
            JSONObject json = new JSONObject();
            json.put("data",mAlarmArray);
            // The counter is checked after wrapping: calls arriving with 0, 1 and 2 send and raise
            // it to 1, 2 and 3; the fourth call sees 3, resets it to 0 and drops the batch, so a
            // batch started from 0 gets at most three attempts.
            if (retrySendCount >= 3) {
                //如果需要增加补传机制，可更改此处
                retrySendCount = 0;
                return;
            }
            retrySendCount++;
            Log.i(TAG, "即将上传的json="+json.toString());
            MediaType jsonMedia = MediaType.parse("application/json");

            // The body is gzipped here, which is why the request declares Content-Encoding gzip;
            // the two must change together.
            RequestBody errorLogRequestBody = GZipUtil.convertToRequestbodyWithGZip(RequestBody.create(jsonMedia, json.toString()));

            Request request = new Request.Builder()
                    .url(LOG_URL)
                    .header("Content-Encoding", "gzip")
                    .header("Content-Type", "application/json")
                    .post(errorLogRequestBody)
                    .build();

            Call call = mOkHttpClient.newCall(request);

            // enqueue returns at once; the callbacks run on OkHttp's threads, and each failure
            // path re-enters sendToServer with the same array.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogDog.i(TAG,"发送报警信息失败，当前失败次数："+retrySendCount+"，本次失败原因："+e.toString());
                    sendToServer(mAlarmArray);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    JSONObject responseObject = null;
                    try {
                        if(!response.isSuccessful()){
                            LogDog.i(TAG,"发送报警信息失败，当前失败次数："+retrySendCount+"，本次失败原因：网络原因");
                            sendToServer(mAlarmArray);
                            return;
                        }
                        responseObject = new JSONObject(response.body().string());
                        // Success needs both an HTTP 2xx response and a JSON body with status 0;
                        // any other status, a missing status or an unparsable body counts as a
                        // failed attempt.
                        if(responseObject.has("status") && responseObject.getInt("status") == 0){//成功
                            LogDog.i(TAG,"发送报警信息成功！");
                        }else{
                            if(responseObject.has("msg")){
                                LogDog.i(TAG,"发送报警信息失败，当前失败次数："+retrySendCount+"，本次失败原因："+responseObject.getString("msg"));
                            }else{
                                LogDog.i(TAG,"发送报警信息失败，当前失败次数："+retrySendCount+"，本次失败响应体为："+responseObject.toString());
                            }

                            sendToServer(mAlarmArray);
                        }
                    } catch (Exception e) {
                        LogDog.i(TAG,"发送报警信息失败，当前失败次数："+retrySendCount+"，本次失败原因："+e.toString());
                        sendToServer(mAlarmArray);
                    } finally {
                        // Closing in finally releases the response on every path, including the
                        // early return for a non-2xx code.
                        response.close();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LogDog.i(TAG,"发送报警信息失败，当前失败次数："+retrySendCount+"，本次失败原因："+e.toString());
            sendToServer(mAlarmArray);
        }
    }

    /**
     * Mutates the given object and returns it. A JSONException stops filling at that field and is
     * ignored, so later fields may be missing. client_time is wall-clock text, and boot_time is
     * milliseconds since boot from elapsedRealtime.
     */
    protected static JSONObject addNativeKey(JSONObject jsonObject) {
        try {
            jsonObject.put("client_time", formatData(System.currentTimeMillis()));
            jsonObject.put("boot_time", SystemClock.elapsedRealtime());
            jsonObject.put("app_version", GlobalEnv.getVid());
            jsonObject.put("pid", GlobalEnv.getPid());
            jsonObject.put("coordinate_system", "BD09");
            jsonObject.put("udid", GlobalEnv.getEnvironment("UDID"));
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    /**
     * A time of 0 yields "-" instead of the epoch date.
     */
    private static String formatData(long time) {
        if (time == 0) {
            return "-";
        }
        return format.format(new Date(time));
    }


    /**
     * 封装发送报警事件
     */
    private synchronized JSONArray getSendAlarmsJSON(){
        if(mSendAlarmsMap.size() == 0){
            return null;
        }
        try {
            JSONArray ALArray = new JSONArray();
            for(String key: mSendAlarmsMap.keySet()){
                AlarmOPSBean bean = mSendAlarmsMap.get(key);
                JSONObject levelOneOb = new JSONObject();
                JSONObject levelTwoOb = new JSONObject();
                levelOneOb.put("alarm_ops_key",key);
                levelTwoOb.put("key",key);
                levelTwoOb.put("action",bean.getAction());
                JSONArray deviceList = new JSONArray();
                deviceList.put(bean.getUdid());
                levelTwoOb.put("deviceList",deviceList);
                if(TextUtils.isEmpty(bean.alamMsg)){
                    levelTwoOb.put("message",bean.getMessage());
                }else{//在报警发送之前进行报警信息的拼接，如果不需要拼接则略过
                    // A computed alarm text is placed before the caller's message, joined by "，",
                    // so the message reads the detail, threshold and value, then the original
                    // text.
                    levelTwoOb.put("message",bean.alamMsg + "，"+bean.getMessage());
                }
                levelOneOb.put("alarm_ops",levelTwoOb);
                addNativeKey(levelOneOb);
                ALArray.put(levelOneOb);
            }
            return ALArray;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Builds the same message under alarm_backup for logging only; returns null for a null bean or
     * on failure.
     */
    private String getSendAlarmByOPSBean(AlarmOPSBean alarmBean){
        if(alarmBean == null){
            return null;
        }
        try {
            JSONObject sendALObject = new JSONObject();
            JSONObject sendALmsgObject = new JSONObject();
            sendALmsgObject.put("key",alarmBean.getKey());
            sendALmsgObject.put("action",alarmBean.getAction());
            JSONArray deviceList = new JSONArray();
            deviceList.put(alarmBean.getUdid());
            sendALmsgObject.put("deviceList",deviceList);
            if(TextUtils.isEmpty(alarmBean.alamMsg)){
                sendALmsgObject.put("message",alarmBean.getMessage());
            }else{//在报警发送之前进行报警信息的拼接，如果不需要拼接则略过
                sendALmsgObject.put("message",alarmBean.alamMsg + "，"+alarmBean.getMessage());
            }
            sendALObject.put("alarm_backup",sendALmsgObject);
            return sendALObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
