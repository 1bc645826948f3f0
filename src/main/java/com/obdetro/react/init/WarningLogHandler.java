/*
 * Runs a Runner at a series of deadlines measured from beginTime, where deadline i is grads[i]
 * times baseTime milliseconds. The constructor posts the first step on the shadow handler. Each
 * run passes the current index and the time spent in background, then schedules the next deadline
 * only while that background time is zero. cancel removes the pending step and stops later runs.
 */
package com.obdetro.react.init;

import android.os.Handler;
import android.os.SystemClock;

import com.evsafen.sdk.utils.HandlerProvider;

public class WarningLogHandler {

  private int index = 0;
  private boolean cancel = false;
  final int baseTime;
  final long beginTime;
  final double[] grads;
  final Runner runner;

  public WarningLogHandler(int baseTime, long beigin, double[] grads, Runner runner) {
    this.baseTime = baseTime;
    this.beginTime = beigin;
    this.grads = grads;
    this.runner = runner;
    // grads needs at least one entry. Example: baseTime 1000, grads[0] 1.5 and a begin 400 ms ago
    // give a delay of 1100 ms.
    HandlerProvider.getShadowHandler()
        .postDelayed(runnable, (long) (grads[index] * baseTime) - (SystemClock.elapsedRealtime() - beginTime));
  }

  public void cancel() {
    this.cancel = true;
    HandlerProvider.getShadowHandler().removeCallbacks(runnable);
  }


  private Runnable runnable = new Runnable() {
    @Override
    public void run() {
      if (cancel) {
        return;
      }
      long now = SystemClock.elapsedRealtime();
      long bgTime = BGLogger.getInstance().bgTime(beginTime, now);
      try {
        runner.run(baseTime, beginTime, index++, grads, bgTime);
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (bgTime > 0) {
        return; // 只有不在后台，才需要继续执行。
      }
      if (index < grads.length) {
        // 有下一层，延迟按开始时间计算，保持精准的时间，而不是排队的时间
        HandlerProvider.getShadowHandler()
            .postDelayed(this, (long) (grads[index] * baseTime) - (now - beginTime));
      }
    }
  };

  public interface Runner {

    void run(int baseTime, long beginTime, int index, double[] grads, long bgTime);
  }
}
