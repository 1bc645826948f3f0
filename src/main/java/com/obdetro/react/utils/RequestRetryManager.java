/*
 * Repeats an HTTP request on one background handler thread until the caller's callback says stop,
 * an optional time budget runs out, or stop() is called. start() records the start time and posts
 * the first attempt. Each attempt asks IRequest for a fresh Request and enqueues it, and the
 * CallBack's return value decides what follows: true schedules another attempt through retry(),
 * and false marks the manager stopped. retry() spaces attempts with delays that double from 1 s up
 * to repeatTime. The stopped flag is atomic because OkHttp threads write it while the handler
 * thread reads it.
 */
package com.obdetro.react.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import com.evsafen.sdk.utils.Log;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RequestRetryManager {

    public static final String TAG = "RequestRetryManager";

    /**
     * A single HandlerThread shared by every instance, started once in the static block.
     */
    private static final Handler sHandler;
    private final OkHttpClient okHttpClient;
    /**
     * Milliseconds after start() during which new attempts may still be scheduled; a negative
     * value means no limit.
     */
    private final long maxDuration;
    /**
     * Upper bound, in milliseconds, of the delay between attempts.
     */
    private long repeatTime;
    private final CallBack callback;
    private Request request;
    private IRequest mIRequest;
    
    /**
     * The failCount at which the doubled delay first went over repeatTime; it stays -1 until that
     * happens.
     */
    private int failTimeLimit = -1;

    /**
     * Stays -1 until the first start() runs on the handler, so any later start() does nothing.
     */
    private long startTime = -1;

    /**
     * Return true to schedule another attempt and false to stop. Both methods run on OkHttp
     * threads.
     */
    public interface CallBack {

        boolean onFailure(Call call, IOException e);

        boolean onResponse(Call call, Response response) throws IOException;
    }

    /**
     * Called before every attempt, so each attempt can carry fresh data. Returning null counts as
     * a failed attempt and goes through retry().
     */
    public interface IRequest {

        Request getRequest();
    }

    /**
     * Created once, on the first request(), and reposted for every attempt, so stop() can remove
     * it by identity.
     */
    private Runnable requestRunnable;
    private AtomicBoolean stoped = new AtomicBoolean(false);

    public RequestRetryManager(OkHttpClient okHttpClient, long repeatTime, CallBack callback, IRequest iRequest) {
        this(okHttpClient, repeatTime, -1, callback, iRequest);
    }

    public RequestRetryManager(OkHttpClient okHttpClient, long repeatTime, long maxDuration, CallBack callback,
            IRequest iRequest) {
        this.okHttpClient = okHttpClient;
        this.maxDuration = maxDuration;
        this.callback = callback;
        this.repeatTime = repeatTime;
        this.mIRequest = iRequest;
    }

    static {
        HandlerThread thread = new HandlerThread("RequestRetryManager",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        sHandler = new Handler(thread.getLooper());
    }

    /**
     * The startTime check runs on the handler thread, so two calls to start() still send only one
     * first attempt.
     */
    public void start() {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (startTime < 0) {
                    startTime = SystemClock.elapsedRealtime();
                    request(0);
                }
            }
        });
    }

    public void stop() {
        stoped.set(true);
        // Only this manager's pending request is cleared; other managers share the handler.
        sHandler.removeCallbacks(requestRunnable);
    }

    /**
     * Once more than maxDuration ms have passed since start, nothing more is posted. For example,
     * with maxDuration 60000 a retry due at 61 s posts nothing. The limit is checked when an
     * attempt is scheduled, not when it runs.
     */
    private void request(long delay) {
        if (maxDuration < 0 || SystemClock.elapsedRealtime() - startTime <= maxDuration) {
            if (null == requestRunnable) {
                requestRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!stoped.get()) {
                            request = mIRequest.getRequest();
                            if (request == null) {
                                retry();
                                return;
                            }
                            okHttpClient.newCall(request).enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    if (callback.onFailure(call, e)) {
                                        retry();
                                    } else {
                                        stoped.set(true);
                                    }
                                }

                                @Override
                                public void onResponse(Call call,
                                        Response response) throws IOException {
                                    if (callback.onResponse(call, response)) {
                                        retry();
                                    } else {
                                        stoped.set(true);
                                    }
                                }
                            });
                        }
                    }
                };
            }

            // Checked again so that a stop between attempts prevents a new post.
            if (!stoped.get()) {
                sHandler.postDelayed(requestRunnable, delay);
            }
        }
    }

    private int failCount;

    // Exponential backoff capped at repeatTime; once the cap is hit, stays at repeatTime.
    private void retry() {
        double timeout;
        // Example with repeatTime 10000: failCount 0 to 3 gives delays of 1000, 2000, 4000 and
        // 8000. At failCount 4 the delay would be 16000, so it becomes 10000 and failTimeLimit
        // becomes 4, and every later attempt waits 10000.
        if (failTimeLimit < 0 || failCount < failTimeLimit) {
            timeout = Math.pow(2, failCount) * 1000;
            if (timeout > repeatTime) {
                timeout = repeatTime;
                failTimeLimit = failCount;
            }
        } else {
            timeout = repeatTime;
        }
        Log.d(TAG, "失败第" + failCount + "次,timeout:" + timeout);

        request((long) timeout);

        // Incremented after scheduling, so the first retry waits 2^0 × 1000 = 1000 ms.
        failCount++;
    }

    /**
     * The last Request returned by IRequest; null before the first attempt runs.
     */
    public Request getRequest(){
        return request;
    }

    public boolean isStop() {
        return stoped.get();
    }
}
