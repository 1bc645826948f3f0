/*
 * Answers a JavaScript request for battery level and charging status by briefly registering a
 * receiver for battery-changed broadcasts, raced against a 1000 ms timeout on the main handler. A
 * per-call AtomicBoolean decides which side finishes: whichever flips it first settles the promise
 * and unregisters the receiver, so each promise is settled once. The handler field is static and
 * is reassigned by every constructed module.
 */
package com.obdetro.react.modules.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class BatteryModule extends ReactContextBaseJavaModule {

  private static final String TAG = "BatteryModule";

  private static Handler mHandler;

  public BatteryModule(ReactApplicationContext reactContext) {
    super(reactContext);
    mHandler = HandlerProvider.getMainHandler();
  }

  @ReactMethod
  public void getBatteryInfo(final Promise promise) {
    final AtomicBoolean isEnd = new AtomicBoolean(false);
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
    // The receiver is also the 1000 ms timeout, so each call removes only its own timeout from the
    // shared main handler and either side can unregister the receiver.
    class BatteryReceiver extends BroadcastReceiver implements Runnable {
      @Override
      public void run() {
        //如果超过1000ms还没获得电量信息，就失败
          if (isEnd.compareAndSet(false, true)) {
            promise.reject("do not get the BatteryInfo");
            getReactApplicationContext().unregisterReceiver(this);
          }
      }

      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
          // Losing this race means the timeout already rejected and unregistered, so a late
          // broadcast is ignored here.
          if (isEnd.compareAndSet(false, true)) {
            mHandler.removeCallbacks(this);
            // Missing extras fall back to level 0 and BATTERY_STATUS_UNKNOWN; level is the raw
            // EXTRA_LEVEL value, not divided by EXTRA_SCALE into a percentage.
            int current = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

            WritableMap params = Arguments.createMap();
            params.putInt("level",current);
            params.putInt("status",status);
            promise.resolve(params);
            Log.i(TAG," level:"+String.valueOf(current)+" status:"+String.valueOf(status));
            getReactApplicationContext().unregisterReceiver(this);
          }
        }
      }
    }
    BatteryReceiver receiver = new BatteryReceiver();
    // The timeout is posted before registering; ACTION_BATTERY_CHANGED is sticky, so registering
    // normally delivers the last broadcast straight away and cancels it.
    mHandler.postDelayed(receiver, 1000);

    getReactApplicationContext().registerReceiver(receiver, intentFilter);
  }

  @Override
  public String getName() {
    return "RNXBatteryManager";
  }
}
