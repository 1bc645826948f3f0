/*
 * Fetches the server's clock over HTTP and pairs it with the device's elapsed-since-boot clock
 * through ServerTimeHolder. addAppStateListener ties this to the app lifecycle: going to
 * background resets the held server time, and returning to foreground asks for a fresh value. An
 * atomic flag allows only one request at a time. Failed, non-2xx, unparsable or too-small
 * responses are retried after five seconds. On later successful fetches, a large drift between the
 * new and held server time marks the boot clock as unreliable, and that state is reported as a UE
 * log metric.
 */
package com.evsafen.sdk.uelog;

import android.os.SystemClock;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.SharedPreferenceUtil;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerTimeRequester {
    public static final String TAG = "ServerTimeRequester";
    private static final String GET_SERVER_TIME_URL = GlobalEnv.isProduct() ? "https://time.example/app/time": "http://time-test.example/app/time";
    /**
     * True until the first accepted response in this process. While it is set, the drift check
     * never marks boot time undependable, because this class has not yet called
     * ServerTimeHolder.init.
     */
    private static boolean isFirstStartAPP = true;
    /**
     * Preference keys. Only IS_BOOT_TIME_DEPENDABLE is written in this class. The other three are
     * only read, and all three must be non-zero before the drift check runs.
     */
    private static final String DIFF_TIME = "diff_time";
    private static final String PRE_POWER_ON_TIME = "pre_power_on_time";
    private static final String PRE_BOOT_IIME = "pre_boot_time";
    private static final String IS_BOOT_TIME_DEPENDABLE = "is_boot_time_dependable";
    /**
     * Set by the compareAndSet in requestServerTimeIfNeed and cleared when a request fails or
     * finishes, which is what lets a later retry start.
     */
    private AtomicBoolean mIsServerTimeRequesting = new AtomicBoolean(false);

    /**
     * 低于此值的服务器时间视为非法
     */
    private static final long legalTimeStamp = 1505716845502l;

    public static ServerTimeRequester instance = new ServerTimeRequester();
    public static ServerTimeRequester getInstance() {
        return instance;
    }

    private ServerTimeRequester() {
    }

    public void addAppStateListener() {
        AppStateUtil.addAppStateListener(new AppStateUtil.AppState() {
            @Override
            public boolean onBackground() {
                Log.v(TAG, "getServerTime on Background");

                // 后台时重置serverTime
                ServerTimeHolder.resetServerTime();
                return false;
            }

            @Override
            public boolean onForeground() {
                Log.v(TAG, "getServerTime on Foreground");

                // 前台时获取一次serverTime
                mIsServerTimeRequesting.set(false);
                requestServerTimeIfNeed();
                return false;
            }
        }, false);

    }

    public void requestServerTimeIfNeed() {
        // Only the caller that flips the flag from false to true starts a request. Concurrent
        // callers, such as the foreground hook and delayed retries, return without doing anything.
        if(mIsServerTimeRequesting.compareAndSet(false, true)) {
            // need request server time
            requestServerTime();
        }
    }

    private void requestServerTime() {
        Log.v(TAG,"Start request server time");
        // Elapsed realtime counts from boot and is not moved by wall-clock changes. Start and end
        // bracket the network round trip.
        final long startTime = SystemClock.elapsedRealtime();
        Request request = new Request.Builder().get().url(GET_SERVER_TIME_URL).build();

        OkHttpClientProvider.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The flag must be cleared before the retry fires, otherwise the delayed
                // requestServerTimeIfNeed would still see it set and skip the request.
                mIsServerTimeRequesting.set(false);
                delayRetryRequestServerTime(5 * 1000);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final long endTime = SystemClock.elapsedRealtime();

                    if (!response.isSuccessful()) {
                        response.close();
                        delayRetryRequestServerTime(5 * 1000);
                        return;
                    }

                    String serverTimeStr = response.body().string();
                    long serverTime = 0;
                    try {
                        // The body must be a plain decimal number; anything else schedules a
                        // retry.
                        serverTime = Long.parseLong(serverTimeStr);
                    } catch (Exception e) {
                        delayRetryRequestServerTime(5 * 1000);
                        return;
                    }

                    if (serverTime < legalTimeStamp) {
                        Log.v(TAG,"serverTime is illegal");
                        Log.u(TAG,"serverTime is illegal: " + serverTime);
                        // 时间戳不合法，重新进行请求
                        delayRetryRequestServerTime(5 * 1000);
                        return;
                    }

                    Log.v(TAG,"serverTime is legal");
                    long lastTime = SharedPreferenceUtil.getPreferences(PRE_BOOT_IIME, 0l);
                    long lastDiffTime = SharedPreferenceUtil.getPreferences(DIFF_TIME, 0l);
                    long lastPowerOnTime = SharedPreferenceUtil.getPreferences(PRE_POWER_ON_TIME, 0l);
                        /* 请求开始时间 + 请求时间间隔 / 2 即为设备开机时间 与 服务器的时间*/
                    long powerOnTime = startTime + (endTime - startTime) / 2;
                    // Example of the midpoint estimate above: start 1000 and end 1400 give a
                    // powerOnTime of 1200. The drift check and metric run only when the three
                    // stored values are all non-zero; otherwise only ServerTimeHolder.init runs.
                    if (lastTime != 0 && lastPowerOnTime != 0 && lastDiffTime != 0) {
                        long lastServerTime = ServerTimeHolder.getServerTime();
                        // Example: a held time of 100000 and a fetched time of 115000 differ by
                        // 15000 ms, which is above 10000, so after the first fetch the flag is
                        // stored as false. Nothing in this class sets it back to true.
                        boolean preBootTimeState = SharedPreferenceUtil.getPreferences(IS_BOOT_TIME_DEPENDABLE, true);

                            /*
                            差值超过10秒视为开机时间不可靠
                             */
                        if (Math.abs(lastServerTime - serverTime) > 10 * 1000 && !isFirstStartAPP) {
                            Log.v(TAG,"Get ServerTime: bootTime is undependable and set it to false.");
                            // Boot time is undependable
                            SharedPreferenceUtil.putPreferences(IS_BOOT_TIME_DEPENDABLE, false);
                        } else {
                            Log.v(TAG,"Get ServerTime: bootTime is dependable.");
                        }

                        // Re-read after the possible write so the metric reflects the new value,
                        // while preBootTimeState keeps the old one for the log line.
                        boolean postPreBootTimeState = SharedPreferenceUtil.getPreferences(IS_BOOT_TIME_DEPENDABLE, true);

                        if(postPreBootTimeState) {
                            sendUELog("1", serverTime);
                        } else {
                            sendUELog("0", serverTime);
                        }
                        Log.u(TAG,"preBootTimeState is " + preBootTimeState + " postPreBootTimeState is " + postPreBootTimeState);
                        Log.v(TAG,"Get ServerTime: bootTime is dependable");
                    }

                    if (isFirstStartAPP) {
                        isFirstStartAPP = false;
                    }
                    // Runs for every accepted response, including the first, pairing the server
                    // time with the estimated elapsed time at which it was taken.
                    ServerTimeHolder.init(serverTime, powerOnTime);
                } catch (Exception e) {
                    Log.u(TAG,"Error while get server time " + ErrorStackUtil.getCrashStack(e));
                } finally {
                    // Every return above passes through here, so the flag always ends up cleared.
                    mIsServerTimeRequesting.set(false);
                }
            }
        });
    }

    private void delayRetryRequestServerTime(long duration) {
        HandlerProvider.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestServerTimeIfNeed();
            }
        }, duration);
    }

    /**
     * Builds {wmonitor: {metricName, value, timestamp}}, where value "1" means dependable and "0"
     * means not. UELogHelper.init must have run, or getInstance throws IllegalStateException.
     */
    public void sendUELog(String value, long timeStamp) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("metricName", "isBootTimeAvailable");
            jsonObject.put("value", value);
            jsonObject.put("timestamp", timeStamp);

            JSONObject uelogJSON = new JSONObject();

            uelogJSON.put("wmonitor", jsonObject);
            Log.u(UELogHelper.getInstance().addNativeKey(uelogJSON));
        } catch (JSONException e) {
            Log.e(TAG,e.getMessage(),e);
        }
    }
}
