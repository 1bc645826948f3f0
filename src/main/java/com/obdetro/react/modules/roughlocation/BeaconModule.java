/*
 * Exposes beacon scanning and Bluetooth adapter control to JavaScript as the RNXBeaconManager
 * module. Scan-related methods go through getBeaconManager, which creates one BeaconManager
 * lazily, and only on API 18 and up. Below that level, start() sends a beaconScanFail event,
 * isScanning rejects, and the other scan methods do nothing. getBluetoothState and toggleBluetooth
 * work on the default adapter directly and never create the manager. When the catalyst instance is
 * destroyed, the manager is disposed if one was created.
 */
package com.obdetro.react.modules.roughlocation;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.modules.roughlocation.bean.BeaconError;
import com.obdetro.react.utils.EventUtils;
import com.evsafen.sdk.utils.ApplicationUtil;

public class BeaconModule extends ReactContextBaseJavaModule {

    public String TAG = "RNXBeaconManager";

    /**
     * Stays null until a scan-related method first calls getBeaconManager.
     */
    private BeaconManager mBeaconManager = null;

    public BeaconModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "RNXBeaconManager";
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        if (mBeaconManager != null) {
            mBeaconManager.onDispose();
        }

    }

    @ReactMethod
    public void start() {
        BCNLog.t("startBle");
        Log.e(TAG, "start: ");
        if (getBeaconManager()) {
            mBeaconManager.start();
        } else {
            WritableMap params = Arguments.createMap();
            params.putInt("type", BeaconError.RNXBeaconErrorTypeUnknown.ordinal());
            params.putString("description", "用户手机版本过低");
            EventUtils.sendEventByProjectId(getReactApplicationContext(), getReactApplicationContext().getProjectId(), "beaconScanFail", params);
            Log.e(TAG, "用户手机版本过低");
        }
    }

    @ReactMethod
    public void stop() {
        BCNLog.t("stopBle");
        Log.e(TAG, "stop: ");
        if (getBeaconManager()) {
            mBeaconManager.stop();
        }
    }

    @ReactMethod
    public void addUUIDS(ReadableArray uuids) {
        Log.e(TAG, "addUUIDS: size" + uuids.size());
        if (getBeaconManager()) {
            mBeaconManager.addUUIDS(uuids);
        }
    }

    @ReactMethod
    public void resetUUIDs(ReadableArray uuids) {
        // Replaces the whole allow-list rather than appending to it.
        Log.e(TAG, "addUUIDS: size" + uuids.size());
        if (getBeaconManager()) {
            mBeaconManager.setUUIDS(uuids);
        }
    }

    @ReactMethod
    public void updateReportTimeInterval(int interval) {
        Log.e(TAG, "updateReportTimeInterval: " + interval);
        if (getBeaconManager()) {
            mBeaconManager.updateReportTimeInterval(interval);
        }
    }

    @ReactMethod
    public void isScanning(Promise promise) {
        if (getBeaconManager()) {
            promise.resolve(mBeaconManager.isScanning());

            Log.e(TAG, "isScanning: " + mBeaconManager.isScanning());
        } else {
            // The "9" code is what JavaScript sees below API 18, where no manager can be created.
            promise.reject("9", "not support");
        }
    }

    /**
     * Returns whether scanning is available rather than the manager itself, and creates the
     * manager on the first call that succeeds.
     */
    private boolean getBeaconManager() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (mBeaconManager == null) {
                mBeaconManager = new BeaconManager(getReactApplicationContext());
            }
            return true;
        }
        return false;
    }

    @ReactMethod
    public void getBluetoothState(Promise promise) {
        Context context = ApplicationUtil.getContext();
        WritableMap params = Arguments.createMap();
        // 硬件支持：是否支持经典蓝牙，true：支持，false：不支持
        params.putBoolean("supportBluetooth",
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH));
        // 硬件支持：是否支持低功耗蓝牙，true：支持，false：不支持
        params.putBoolean("supportBluetoothLe",
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
        // 	蓝牙开启状态：true：开启，false：未开启
        // (Android)假如执行失败通知失败原因
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            params.putBoolean("enable", adapter.isEnabled());

            // 	蓝牙本机mac地址
            params.putString("address", adapter.getAddress());
        } else {
            promise.reject("cant get BluetoothAdapter");
        }
        promise.resolve(params);
    }

    @ReactMethod
    public void toggleBluetooth(final boolean enable, final Promise promise) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled() ^ enable) {
            // The enable or disable call runs on a new thread; an exception leaves the result
            // false, and that false is what gets resolved.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (enable) {
                        boolean result = false;
                        try {
                            result = adapter.enable();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        promise.resolve(result);
                    } else {
                        boolean result = false;
                        try {
                            result = adapter.disable();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        promise.resolve(result);
                    }
                }
            }).start();
        } else {
            promise.resolve(true);
        }
    }
}
