/*
 * Bridges Bluetooth Low Energy setup and scanning to JavaScript. lazyInit, called at the start of
 * each React method, runs once and only on Android 5 or later: it grabs the adapter, creates a
 * main-thread handler and registers an adapter state receiver. checkPermissionAndOpenBluetooth
 * resolves at once when Bluetooth is on. Otherwise it asks the adapter to enable and parks the
 * promise in checkPromiseList until the state receiver resolves it on STATE_ON or a 6 s timeout
 * rejects it. startScan builds ScanFilters from JS maps and streams each result as an
 * onBluetoothScanResult event; stopScan ends the current scan.
 */
package com.obdetro.react.modules.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.utils.EventUtils;
import com.evsafen.sdk.tool.LogDog;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BluetoothModule extends ReactContextBaseJavaModule {
  public static final String TAG = "RNXScanner";

  private static final String NAME = "BluetoothModule";

  private BluetoothAdapter mBluetoothAdapter;

  /**
   * These codes reach JS as the promise rejection code in string form, for example "3" when the
   * user leaves Bluetooth off.
   */
  private static final int ERROR_BLE_FEATURE_NOT_SUPPORT = 1;

  private static final int ERROR_PERMISSION_DENIED = 2; //权限不足

  private static final int ERROR_USER_DENIED = 3;

  private static final int ERROR_ALREADY_CONNECT_DEVICE = 5; //已经连接了设备

  /**
   * Promises waiting for the adapter to turn on; it is touched only on the main thread, through
   * mHandler posts and the state receiver.
   */
  private List<Promise> checkPromiseList = new LinkedList<>();

  private Handler mHandler;

  private BluetoothLeScanner bluetoothLeScanner;

  private ScanCallback scanCallback;

  /**
   * Set before the version check, so below Android 5 initialization is never retried and
   * mBluetoothAdapter and mHandler stay null.
   */
  private boolean isInit = false;

  public BluetoothModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  private void lazyInit(){
    if (isInit) {
      return;
    }
    isInit = true;

    //安卓版本至少版本5
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      final BluetoothManager bluetoothManager =
        (BluetoothManager) ApplicationUtil.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
      mBluetoothAdapter = bluetoothManager.getAdapter();
      mHandler = new Handler(Looper.getMainLooper());

      //监听蓝牙开关
      IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
      getReactApplicationContext().registerReceiver(mBluetoothStateBroadcastReceiver, filter);
    }
  }

  private BroadcastReceiver mBluetoothStateBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A missing extra gives -1, which matches no case, and the TURNING_ON and TURNING_OFF states
      // are likewise ignored.
      final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
      switch (state) {
        case BluetoothAdapter.STATE_ON:
          LogDog.e(TAG, "蓝牙被开启!!");
          UELogHelper.getInstance(null).saveLog(NAME, "Bluetooth On");

          //成功!
          List<Promise> newList = new ArrayList<>(checkPromiseList);
          // Iterates a copy because each resolved promise is removed from checkPromiseList inside
          // the loop, which would otherwise throw ConcurrentModificationException.
          for (Promise promise : newList) {
            promise.resolve(null);
            checkPromiseList.remove(promise);
          }
          EventUtils.sendEventByProjectId(getReactApplicationContext(),getReactApplicationContext().getProjectId(),
            "onBluetoothOn",null);
          break;
        case BluetoothAdapter.STATE_OFF:
          LogDog.e(TAG, "蓝牙被关闭!!");
          UELogHelper.getInstance(null).saveLog(NAME, "Bluetooth Off");
          EventUtils.sendEventByProjectId(getReactApplicationContext(),getReactApplicationContext().getProjectId(),
            "onBluetoothOff",null);
          break;
      }
    }
  };


  @ReactMethod
  public void checkPermissionAndOpenBluetooth(Promise promise) {
    lazyInit();
    // lazyInit set nothing below Android 5, so this check must come before any use of
    // mBluetoothAdapter or mHandler.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      promise.reject(String.valueOf(ERROR_BLE_FEATURE_NOT_SUPPORT), "该设备不支持BLE连接");
      return;
    }

    LogDog.e(TAG, "invoke checkPermissionAndOpenBluetooth()");

    if (!getReactApplicationContext().getPackageManager()
      .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      promise.reject(String.valueOf(ERROR_BLE_FEATURE_NOT_SUPPORT), "该设备不支持BLE连接");
      UELogHelper.getInstance(null).saveLog(NAME, "Error ble feature not support");

    } else if (!mBluetoothAdapter.isEnabled()) {

      // False means the switch-on request was not even started; true only means it began, and
      // success is learned later from the STATE_ON broadcast.
      if (!mBluetoothAdapter.enable()) {
        UELogHelper.getInstance(null).saveLog(NAME, "Error can't enable ble, maybe airplane mode enable?");
        promise.reject(String.valueOf(ERROR_PERMISSION_DENIED), "无法开启，开启了飞行模式？");
      } else {
        //开启蓝牙,但可能用户拒绝了
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            // Adding through the handler keeps list access on the main thread, and because this
            // was posted before the 6 s check on the same handler, the add always happens first.
            checkPromiseList.add(promise);

          }
        });
        mHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            // If STATE_ON already resolved and removed this promise, the timeout finds nothing to
            // do.
            if (checkPromiseList.contains(promise)) {
              checkPromiseList.remove(promise);
              //若是过了6s依然不开启,那么算用户拒绝了
              promise.reject(String.valueOf(ERROR_USER_DENIED), "用户拒绝开启蓝牙");
              UELogHelper.getInstance(null).saveLog(NAME, "Error user denied to open ble");

            }
          }
        }, 6 * 1000);
      }
    } else {

      promise.resolve(null);


    }
  }


  @ReactMethod
  public void startScan(ReadableArray filters) {
    lazyInit();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // A repeated startScan stops the running scan first, so its callback cannot go on sending
      // results once the new scan replaces it.
      if (bluetoothLeScanner != null) {
        Log.d(TAG, "已经startScan过了");
        stopScan();
      }
      // The scanner is null while Bluetooth is off, in which case the call returns without
      // scanning or emitting anything.
      bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
      if (bluetoothLeScanner == null) {
        return;
      }
      List<ScanFilter> newFilters = new ArrayList<>();
      StringBuilder buffer = new StringBuilder("invoke scanDevices() :");
      // With no filters an empty list is passed, which scans for every advertising device.
      if (filters == null || filters.size() == 0) {

      } else {
        int size = filters.size();
        for (int i = 0; i < size; i++) {
          ReadableMap map = filters.getMap(i);
          if (map != null) {
            ScanFilter.Builder builder = new ScanFilter.Builder();

            // Each key is optional, and a map with none of them builds a filter matching every
            // device; ParcelUuid.fromString throws on a malformed serviceUuid.
            if (map.hasKey("serviceUuid")) {
              builder.setServiceUuid(ParcelUuid.fromString(map.getString("serviceUuid")));
            }

            if (map.hasKey("deviceName")) {
              builder.setDeviceName(map.getString("deviceName"));
            }

            if (map.hasKey("deviceAddress")) {
              builder.setDeviceAddress(map.getString("deviceAddress"));
            }
            ScanFilter filter = builder.build();
            buffer.append(String.format("{serviceUUid=%s,deviceName=%s,deviceAddress=%s}",
              filter.getServiceUuid(),
              filter.getDeviceName(), filter.getDeviceAddress()));
            newFilters.add(filter);

          }
        }
      }

      ScanSettings settings = new ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .build();

      LogDog.e(TAG, buffer.toString());

      // A fresh callback is made per scan, and stopScan must pass this same instance to end it.
      scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (result.getScanRecord() == null) {
              return;
            }
            WritableMap params = Arguments.createMap();
            String name = result.getScanRecord().getDeviceName();
            if (!TextUtils.isEmpty(name)) {
              params.putString("deviceName", name);
            }

            List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
            if (uuids != null && !uuids.isEmpty()) {
              WritableArray array = Arguments.createArray();
              for (ParcelUuid uuid : uuids) {
                array.pushString(uuid.toString());
              }
              // Service UUIDs are emitted under the key serverUuid, while the filter input reads
              // serviceUuid.
              params.putArray("serverUuid", array);
            }

            String address = result.getDevice().getAddress();
            if (!TextUtils.isEmpty(address)) {
              params.putString("deviceAddress", address);
            }

            // The raw advertisement record is Base64 encoded with NO_WRAP so JS receives one
            // unbroken string.
            String bArray = Base64.encodeToString(result.getScanRecord().getBytes(),Base64.NO_WRAP);
            if(!TextUtils.isEmpty(bArray)){
              params.putString("bytes",bArray);
            }
            EventUtils.sendEventByProjectId(getReactApplicationContext(),getReactApplicationContext().getProjectId(),
              "onBluetoothScanResult",params);
          }

        }
      };
      bluetoothLeScanner.startScan(newFilters, settings, scanCallback);

    }

  }

  @ReactMethod
  public void stopScan() {
    lazyInit();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Clearing bluetoothLeScanner marks that no scan is running, which startScan checks before
      // stopping a previous one; scanCallback is kept until the next start replaces it.
      if (bluetoothLeScanner != null && scanCallback != null) {
        bluetoothLeScanner.stopScan(scanCallback);
        bluetoothLeScanner = null;
      }
    }
  }

  @Override
  public String getName() {
    return NAME;
  }


}
