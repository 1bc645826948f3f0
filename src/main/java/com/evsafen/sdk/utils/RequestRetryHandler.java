/*
 * Repeats a request on one shared background thread. start sends the first call immediately. Each
 * outcome is given to the callback before the next call is scheduled. A success schedules the next
 * call after repeatTime unless successFinish is set. A failure waits 1, 2, 4 seconds and so on,
 * capped at repeatTime. Once more than maxDuration has passed since start, nothing further is
 * scheduled. OkHttp completes calls on its own threads, so success and fail run there, while the
 * posted runnables run on sHandler's thread.
 */
package com.evsafen.sdk.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络负错重试处理器，由初始很短的时间处理延迟时间，并随失败次数增加而增长(按2的幂)，最终达到注册时设置的超时时间时。
 */
public class RequestRetryHandler {
  public static final String TAG = "RequestRetryHandler";
  /**
   * One HandlerThread at background priority, started when the class loads and shared by every
   * instance.
   */
  private static final Handler sHandler;
  private final OkHttpClient okHttpClient;
  private final Request request;
  /**
   * Measured in milliseconds of elapsedRealtime from startTime. A negative value means there is no
   * limit.
   */
  private final long maxDuration;
  private final boolean successFinish;
  /**
   * Counts consecutive failures. It is reset to 0 on success.
   */
  private int failCount;
  private final Callback callback;
  /**
   * Created on the first schedule and reused for every later post.
   */
  private Runnable requestRunnable;
  /**
   * Holds the failCount at which the backoff first went above repeatTime. It stays -1 until then.
   * From that count on, every failure waits repeatTime.
   */
  private int failTimeLimit = -1;
  private long repeatTime;
  /**
   * Stays -1 until the first start runs. A later start sees a value of zero or more and returns.
   */
  private long startTime = -1;
  private boolean stoped = false;

  static {
    HandlerThread handlerThread = new HandlerThread("RequestRetryHandler", Process.THREAD_PRIORITY_BACKGROUND);
    handlerThread.start();
    sHandler = new Handler(handlerThread.getLooper());
  }

  /**
   * @param OkHttpClient
   * @param request       请求
   * @param repeatTime    重试间隔时间上限
   * @param maxDuration   最长处理时间，小于0表示无限重试
   * @param successFinish 成功后不再重试
   * @param callback
   */
  public RequestRetryHandler(OkHttpClient OkHttpClient, Request request, long repeatTime, long maxDuration, boolean successFinish, Callback callback) {
    this.okHttpClient = OkHttpClient;
    this.request = request;
    this.maxDuration = maxDuration;
    this.successFinish = successFinish;
    this.callback = callback;
    this.repeatTime = repeatTime;
  }

  /**
   * @param OkHttpClient
   * @param request      请求
   * @param repeatTime   重试间隔时间上限
   * @param callback
   */
  public RequestRetryHandler(OkHttpClient OkHttpClient, Request request, long repeatTime, Callback callback) {
    this(OkHttpClient, request, repeatTime, -1, false, callback);
  }

  public void start() {
    sHandler.post(new Runnable() {
      @Override
      public void run() {
        if (startTime >= 0) {
          return;
        }
        startTime = SystemClock.elapsedRealtime();
        request(0);
      }
    });
  }

  private void request(long delay) {
    // With maxDuration 60000, an outcome arriving 61 seconds after start schedules nothing, so the
    // sequence ends without notice.
    if (maxDuration >= 0) {
      if (SystemClock.elapsedRealtime() - startTime > maxDuration) {
        return;
      }
    }
    if (requestRunnable == null) {
      requestRunnable = new Runnable() {
        @Override
        public void run() {
          if (stoped) {
            return;
          }
          // The call is asynchronous. The caller's callback gets each response first, and only
          // then is the next call scheduled.
          okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
              callback.onFailure(call, e);
              fail();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
              callback.onResponse(call, response);
              // A response outside 2xx counts as a failure for the backoff.
              if (response.isSuccessful()) {
                success();
              } else {
                fail();
              }
            }
          });
        }
      };
    }

    if (stoped) {
      return;
    }
    sHandler.postDelayed(requestRunnable, delay);
  }

  private void success() {
    Log.d(TAG, request + "success");
    // After a reset, the next failure again waits 1 second unless failTimeLimit is already 0.
    failCount = 0;
    if (successFinish) {
      return;
    }
    request(repeatTime);
  }

  private void fail() {
    double time;
    // With repeatTime 10000, failures 0 to 3 wait 1000, 2000, 4000 and 8000 ms. Failure 4 computes
    // 16000, is capped to 10000 and sets failTimeLimit to 4. If repeatTime is below 1000, the
    // first failure is capped at once and failTimeLimit becomes 0.
    if (failTimeLimit >= 0 && failCount >= failTimeLimit) {
      time = repeatTime;
    } else {
      time = Math.pow(2, failCount) * 1000;
      if (time > repeatTime) {
        time = repeatTime;
        failTimeLimit = failCount;
      }
    }
    Log.d(TAG, request + "失败第" + failCount + "次,timeout:" + time);
    // The delay uses the count from before this failure is added.
    request((long) time);
    failCount++;
  }
}
