/*
 * Runs JavaScript timers from the native modules queue thread rather than a UI frame callback.
 * createTimer turns a duration into an absolute device-time target and keeps the timer both in a
 * priority queue ordered by target and in an id map. When the new timer becomes the head, it
 * reposts doRun for that delay. doRun fires every expired timer in one batch through callTimers,
 * then reschedules itself for the next head. initialize must run before createTimer because it
 * creates nmHandler.
 */
package com.obdetro.react.modules.bgtiming;

import android.os.Handler;
import android.util.SparseArray;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.queue.MessageQueueThreadImpl;
import com.facebook.react.common.SystemClock;
import com.facebook.react.modules.core.JSTimers;
import com.facebook.rn30.react.modules.core.JSTimersExecution;
import com.obdetro.tool.RNVersion;

import java.util.Comparator;
import java.util.PriorityQueue;

public class RNXTiming extends ReactContextBaseJavaModule {

  private Handler nmHandler;

  private Runnable doRun = new Runnable() {
    @Override
    public void run() {
      long nativeTime = SystemClock.currentTimeMillis();
      doFrame(nativeTime);
      if (!mTimers.isEmpty()) {
        Timer timer = mTimers.peek();
        // Sleeps until the head's target; a repeating timer just requeued as head gives a delay of
        // exactly its interval.
        nmHandler.postDelayed(this, timer.mTargetTime - nativeTime);
      }
    }
  };

  @Override
  public void initialize() {
    // The cast relies on the native modules queue being a MessageQueueThreadImpl so its Looper can
    // back nmHandler.
    MessageQueueThreadImpl queueThread = (MessageQueueThreadImpl) getReactApplicationContext().getCatalystInstance().getReactQueueConfiguration().getNativeModulesQueueThread();
    nmHandler = new Handler(queueThread.getLooper());
  }

  /**
   * Timer used as part of {@link RNXTiming}.
   *
   */
  private static class Timer {
    private final int mCallbackID;
    private final int mInterval;
    private final boolean mRepeat;
    private long mTargetTime;

    private Timer(
      int callbackID,
      long initialTargetTime,
      int duration,
      boolean repeat) {
      mCallbackID = callbackID;
      mTargetTime = initialTargetTime;
      mInterval = duration;
      mRepeat = repeat;
    }
  }


   /*
   * This timer queue will prioritize the timers based on required call time then effectively use timing mechanism to execute each runnable.
   */
  private final PriorityQueue<Timer> mTimers = new PriorityQueue<>(11 /* default capacity */, new Comparator<Timer>() {
    @Override
    public int compare(Timer lhs, Timer rhs) {
      // Compares by the sign of the difference instead of casting the long difference to int,
      // which could overflow for far-apart targets.
      long diff = lhs.mTargetTime - rhs.mTargetTime;
      if (diff == 0) {
        return 0;
      } else if (diff < 0) {
        return -1;
      } else {
        return 1;
      }
    }
  });

  private final SparseArray<Timer> mTimerIdsToTimers = new SparseArray<>();

  /**
   * Calls all expired timers
   */
  private void doFrame(long frameTimeNanos) {

    WritableArray timersToCall = null;

    // Strict less-than means a timer whose target equals the current time waits for the next run.
    while (!mTimers.isEmpty() && mTimers.peek().mTargetTime < frameTimeNanos) {
      Timer timer = mTimers.poll();
      if (timersToCall == null) {
        timersToCall = Arguments.createArray();
      }

      timersToCall.pushInt(timer.mCallbackID);

      if (timer.mRepeat) {
        // Repeats are rescheduled from the current time, not the old target, so a late run shifts
        // later ticks instead of firing a burst to catch up.
        timer.mTargetTime = frameTimeNanos + timer.mInterval;
        mTimers.add(timer);
      } else {
        mTimerIdsToTimers.remove(timer.mCallbackID);
      }

    }

    if (timersToCall != null) {
      callTimers(timersToCall);
    }

  }

  /**
   * RN 0.63 bundles name the JS timers module JSTimers, RN 0.30 bundles JSTimersExecution.
   */
  private void callTimers(WritableArray timerIDs) {
    if (RNVersion.isRN63(getReactApplicationContext())) {
      getReactApplicationContext().getJSModule(JSTimers.class).callTimers(timerIDs);
    } else {
      getReactApplicationContext().getJSModule(JSTimersExecution.class).callTimers(timerIDs);
    }
  }

  public RNXTiming(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public void onCatalystInstanceDestroy() {
    //stop
    nmHandler.removeCallbacks(doRun);
  }

  @ReactMethod
  public void createTimer(int callbackID, int duration, double jsSchedulingTime, boolean repeat) {
    long deviceTime = SystemClock.currentTimeMillis();

    // Example: jsSchedulingTime 1000, deviceTime 1030, duration 100 gives 70 ms left; a call that
    // arrives more than duration late clamps the delay to 0.
    long timerTargetTime = Math.max(
      0,
      ((long) jsSchedulingTime - deviceTime) + duration);

    // A zero-delay one-shot fires immediately without entering the queue or map, so deleteTimer
    // finds nothing for its id.
    if (duration == 0 && !repeat) {
      WritableArray timerToCall = Arguments.createArray();
      timerToCall.pushInt(callbackID);
      callTimers(timerToCall);
      return;
    }

    Timer timer = new Timer(callbackID, deviceTime + timerTargetTime, // 利用设备时间对齐任务时间
      duration, repeat);
    mTimers.add(timer);
    // Only a new head can be due sooner than the pending doRun, so only then is doRun replaced.
    if (mTimers.peek() == timer) {
      nmHandler.removeCallbacks(doRun);//删除旧的任务添加新的
      nmHandler.postDelayed(doRun, timerTargetTime);
    }

    mTimerIdsToTimers.put(callbackID, timer);
  }

  @ReactMethod
  public void deleteTimer(int timerId) {
    Timer timer = mTimerIdsToTimers.get(timerId);
    if (timer == null) {
      return;
    }
    mTimerIdsToTimers.remove(timerId);
    // Removing the head leaves doRun posted; when it runs it fires nothing early and reschedules
    // for the next head, or stops if the queue is empty.
    mTimers.remove(timer);
  }

  @Override
  public String getName() {
    return "RNXTiming";
  }
}
