/*
 * Runs repeated Bluetooth LE scans on a dedicated handler thread and reports iBeacons whose UUID
 * is on an allow-list to React Native as events. scanDeviceRunnable starts a scan, posts a stop
 * after currentScanPeriod, and reposts itself after that period plus scanBetween.
 * updateIbeaconRunnable reposts itself every updateInterval and emits the collected beacons and
 * the count of seen device addresses. Both scan APIs feed mLeScanCallback, which posts matching
 * beacons into currentMap, so every read, write and clear of that map runs on the handler thread.
 * start() and stop() only flip isScanning and post scheduling or cleanup work, and onDispose()
 * ends the thread and unregisters the receiver that the constructor registered.
 */
package com.obdetro.react.modules.roughlocation;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.modules.roughlocation.bean.BeaconError;
import com.obdetro.react.utils.EventUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * iBeacon 扫描管理类
 * 扫描策略：按扫描时长（API >= 24 为 6 秒，API < 24 为 3 秒）周期性地启动和停止扫描，
 * 两次扫描之间留有间隙，并按上传间隔上报扫描结果
 */
public class BeaconManager {

    /**
     * Also used as the name of the handler thread created in the constructor.
     */
    private String TAG = "BeaconManager";

    /**
     * Set at the end of a successful start() and cleared first thing in stop(); it stops a second
     * start() from scheduling a second copy of the cycle.
     */
    private boolean isScanning = false;

    /**
     * 单次扫描时长（API >= 24）：6秒钟
     */
    private int scanPeriod_N = 1000 * 6;
    /**
     * 单次扫描时长（API < 24）：3秒钟
     */
    private int scanPeriod_M = 1000 * 3;
    /**
     * 两次启动扫描时间间隙，API >= 24默认1秒钟，API < 24默认0.5秒钟
     */
    private int scanBetween = 1000;
    /**
     * 数据上传时间，默认1秒钟
     */
    private int updateInterval = 1000;

    /**
     * Chosen once in the constructor: 6000 ms on API 24 and up, 3000 ms below. A full cycle lasts
     * this plus scanBetween, e.g. 6000 + 1000 = 7000 ms.
     */
    private int currentScanPeriod;

    private ReactContext reactContext;

    /**
     * Keyed by device address, so a device heard several times within one upload window keeps only
     * its latest beacon; touched only on the handler thread.
     */
    private HashMap<String, IBeacon> currentMap = new HashMap<>();

    /**
     * Allow-list matched case-insensitively by containUUID; addUUIDS appends to it and setUUIDS
     * swaps in a new list.
     */
    private List<String> uuidList = new ArrayList<>();
    /**
     * Bound to handlerThread's looper; every periodic runnable, the delayed scan stop and all
     * currentMap work run on it.
     */
    private Handler mHadler;

    /**
     * Last adapter state seen, kept so checkBluetoothState reports only an on-to-off change, not
     * every cycle spent off.
     */
    private boolean isBluetoothEnable = false;

    /**
     * Static, so it is shared by all instances and overwritten by each constructor.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    private HandlerThread handlerThread;

    /**
     * Holds one empty filter, which matches every advertisement; UUID filtering happens afterwards
     * in mLeScanCallback.
     */
    private List<ScanFilter> mScanFilters = new ArrayList<>(1);

    private ScanSettings.Builder mBuilder;
    private ScanSettings mScanSettings;
    private ScanCallback mScanCallback;

    private BluetoothStateReceiver mBluetoothStateReceiver;

    /**
     * Distinct addresses heard during the current scan window; the scan callback adds to it while
     * the handler thread reads and clears it.
     */
    private Set<String> bleDevices = new CopyOnWriteArraySet<>();

    /**
     * Gets the adapter and scanner, picks timing by API level, starts the handler thread and
     * registers the Bluetooth state receiver; nothing scans until start().
     */
    public BeaconManager(ReactContext reactContext) {
        this.reactContext = reactContext;

        BluetoothManager bluetoothManager = (BluetoothManager) reactContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder = new ScanSettings.Builder();
        }

        // mBuilder is always non-null here because API 23 is above the LOLLIPOP check that created
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mBluetoothAdapter != null) {
            // Forwards the raw record bytes to mLeScanCallback so the new and legacy scan APIs
            // share one parsing path; results without a scan record are dropped.
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (result.getScanRecord() == null) {
                        return;
                    }
                    mLeScanCallback.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                }
            };
            mScanSettings = mBuilder
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            // getBluetoothLeScanner returns null while Bluetooth is off; startScan and stopScan
            // then fall back to the legacy adapter calls.
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            mScanFilters.add(new ScanFilter.Builder().build());
        }
        // One thread per instance; it is only ended by onDispose().
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mHadler = new Handler(handlerThread.getLooper());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            currentScanPeriod = scanPeriod_N;
            scanBetween = 1000;
        } else {
            scanBetween = 500;
            currentScanPeriod = scanPeriod_M;
        }

        // Preloaded default UUID; addUUIDS keeps it, setUUIDS drops it.
        uuidList.add("7c7734ef-40b3-92a9-6b94-19efb22c8788");

        mBluetoothStateReceiver = new BluetoothStateReceiver(reactContext);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on the application context, which is why onDispose() unregisters through the
        // same application.
        ApplicationUtil.getApplication().registerReceiver(mBluetoothStateReceiver, intentFilter);
    }

    /**
     * 开始扫描
     * 扫描发生异常，或者功能不可用的话会发送响应错误事件
     * 如果上面的情况都没有发生，扫描任务会启动，此时会进行蓝牙状态监听，如果用户关闭蓝牙，会发出对应错误事件
     */
    public synchronized void start() {
        // Checks run in order: already scanning, API level, location permission, adapter present.
        // Any early return leaves isScanning false, so a later call can retry.
        if (isScanning) {
            Log.d(TAG, "already scanning");
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            WritableMap params = Arguments.createMap();
            params.putInt("type", BeaconError.RNXBeaconErrorTypeUnknown.ordinal());
            params.putString("description", "用户手机版本过低");
            EventUtils.sendEventByProjectId(reactContext, reactContext.getProjectId(), "beaconScanFail", params);
            Log.d(TAG, "用户手机版本过低");
            return;
        }

        if(!checkPermissionAndSendFailed()) {
            return;
        }

        if (mBluetoothAdapter == null) {
            WritableMap params = Arguments.createMap();
            params.putInt("type", BeaconError.RNXBeaconErrorTypeUnknown.ordinal());
            params.putString("description", "当前硬件不支持蓝牙");
            EventUtils.sendEventByProjectId(reactContext, reactContext.getProjectId(), "beaconScanFail", params);
            Log.d(TAG, "当前硬件不支持蓝牙");
            return;
        }

        isBluetoothEnable = mBluetoothAdapter.isEnabled();
        // Bluetooth being off is reported but does not abort; each scan cycle re-checks the state
        // and skips scanning while it stays off.
        if (!isBluetoothEnable) {
            sendBluetoothFailEvent("用户未开启蓝牙");
        }
        // Scheduling runs on the handler thread, after any cleanup posted by an earlier stop();
        // removing before posting leaves exactly one pending copy of each periodic runnable.
        mHadler.post(new Runnable() {
            @Override
            public void run() {
                mHadler.removeCallbacks(scanDeviceRunnable);
                mHadler.post(scanDeviceRunnable);
                mHadler.removeCallbacks(updateIbeaconRunnable);
                mHadler.postDelayed(updateIbeaconRunnable, updateInterval);
            }
        });

        // bleDevices is cleared so the first device count starts empty.
        isScanning = true;
        bleDevices.clear();

        Log.d(TAG, "开启扫描任务");
    }

    /**
     * Always uses the Bluetooth-closed error type, even when safeExecute passes an exception
     * message; the + "" turns a null message into the text "null".
     */
    private void sendBluetoothFailEvent(String message) {
        WritableMap params = Arguments.createMap();
        params.putInt("type", BeaconError.RNXBeaconErrorTypeBuletoothClose.ordinal());
        params.putString("description", message + "");
        EventUtils.sendEventByProjectId(reactContext, reactContext.getProjectId(), "beaconScanFail", params);
        Log.d(TAG, "用户未开启蓝牙");
    }

    /**
     * Returns false after sending a LocationDenied event when coarse location is not granted on
     * API 23 and up; below API 23 it always returns true.
     */
    private boolean checkPermissionAndSendFailed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            WritableMap params = Arguments.createMap();
            params.putInt("type", BeaconError.RNXBeaconErrorTypeLocationDenied.ordinal());
            params.putString("description", "用户未授权定位权限");
            Log.d(TAG, "用户未授权定位权限");
            EventUtils.sendEventByProjectId(reactContext, reactContext.getProjectId(), "beaconScanFail", params);
            return false;
        }
        return true;
    }

    /**
     * 停止扫描
     * 在handler线程中清空数据、取消扫描和上传任务并停止扫描
     */
    public synchronized void stop() {
        // Cleanup is posted to the handler thread so it is ordered after any pending map writes;
        // isScanning is cleared at once so a following start() schedules a new cycle.
        isScanning = false;
        mHadler.post(new Runnable() {
            @Override
            public void run() {
                currentMap.clear();
                bleDevices.clear();
                mHadler.removeCallbacks(scanDeviceRunnable);
                mHadler.removeCallbacks(updateIbeaconRunnable);
                // stopScan runs only while the adapter is on; this call also updates
                // isBluetoothEnable and may send the off event.
                if (checkBluetoothState()) {
                    stopScan();
                }
            }
        });
    }

    /**
     * 上传数据的runnable
     * 一次性上传所有扫描到的数据，每个设备使用最后一次扫描到的数据，之后按上传间隔重新调度
     */
    Runnable updateIbeaconRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run emits beaconScanUpdate, possibly with an empty array, then
            // scanBleDeviceInfo. updateInterval is read at repost time, so a new interval applies
            // from the next run.
            Log.d(TAG, "上传数据");
            WritableArray paramArray = generateIbeaconList();
            EventUtils.sendEventByProjectId(reactContext, reactContext.getProjectId(), "beaconScanUpdate", paramArray);
            sendScanBleDeviceInfo();
            // Removing before posting keeps exactly one pending copy even if this runnable was
            // also posted elsewhere.
            mHadler.removeCallbacks(this);
            mHadler.postDelayed(this, updateInterval);
        }
    };

    /**
     * 扫描任务runnable，启动一次扫描，并在扫描时长加间隙后重新调度自身
     */
    Runnable scanDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            // searchDevice posts a stop after the period, and the repost lands after the gap: with
            // 6000 and 1000, the scan runs 0 to 6000 ms, sits idle until 7000 ms, then restarts.
            searchDevice(currentScanPeriod);
            mHadler.removeCallbacks(this);
            mHadler.postDelayed(this, currentScanPeriod + scanBetween);
        }
    };

    /**
     * Shared handler for legacy scans and for the forwarded results of the new scanner; records a
     * device address, parses the bytes and keeps only allow-listed beacons.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    // 记录扫描到的设备，用于计数
                    bleDevices.add(device.getAddress());

                    // A null result means the record was not taken as an iBeacon and is dropped by
                    // the check below, after logging.
                    final IBeacon iBeacon = IBeacon.fromScanData(scanRecord, rssi);

                    BCNLog.ble(device, rssi, iBeacon);

                    if (iBeacon == null || !containUUID(iBeacon.getProximityUuid())) {
                        return;
                    }

                    // The write is posted rather than done here so that currentMap is only ever
                    // touched on the handler thread.
                    mHadler.post(new Runnable() {
                        @Override
                        public void run() {
                            currentMap.put(device.getAddress(), iBeacon);
                        }
                    });
                }
            };

    public boolean isScanning() {
        return isScanning;
    }

    /**
     * No range check; the value is picked up the next time updateIbeaconRunnable reposts itself.
     */
    public void updateReportTimeInterval(int interval) {
        updateInterval = interval;
    }

    /**
     * Appends without removing duplicates; containUUID stops at the first match, so duplicates
     * only lengthen the search.
     */
    public void addUUIDS(ReadableArray array) {
        for (int i = 0; i < array.size(); i++) {
            String uuid = array.getString(i);

            uuidList.add(uuid);
        }
    }

    /**
     * Builds a new list and swaps the reference, replacing every earlier entry, the default UUID
     * included.
     */
    public void setUUIDS(ReadableArray array) {
        List<String> tempList = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            String uuid = array.getString(i);
            tempList.add(uuid);
        }
        uuidList = tempList;
    }

    /**
     * 启动扫描，并在指定时长后停止
     *
     * @param period 扫描时间段
     */
    private void searchDevice(final int period) {
        // While Bluetooth is off nothing starts and no stop is posted; scanDeviceRunnable still
        // reposts itself, so scanning resumes once it is back on.
        if (checkBluetoothState()) {
            startScan();

            // Runs on the handler after the period. Clearing bleDevices here means each reported
            // count covers only the current window: with 1000 ms reports and a 6000 ms scan, the
            // count grows for about six reports and then resets.
            mHadler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        stopScan();
                        bleDevices.clear();
                    } catch (Exception e) {
                        Log.u(TAG, "The stopScan error message is :" + e.getMessage());
                    }
                }
            }, period);
        }
    }

    /**
     * Returns false when there is no adapter or reading its state throws SecurityException. A fail
     * event goes out only on an on-to-off change: true then false sends one event, and later false
     * readings send none.
     */
    private boolean checkBluetoothState() {
        boolean isCurrentBluetoothEnable = false;
        if (mBluetoothAdapter == null) {
            return isCurrentBluetoothEnable;
        }
        try {
            isCurrentBluetoothEnable = mBluetoothAdapter.isEnabled();
        } catch (SecurityException e) {
            return isCurrentBluetoothEnable;
        }
        if (isBluetoothEnable && !isCurrentBluetoothEnable) {
            sendBluetoothFailEvent("用户未开启蓝牙");
        }
        isBluetoothEnable = isCurrentBluetoothEnable;
        return isCurrentBluetoothEnable;
    }

    /**
     * Prefers the API 21 scanner and otherwise uses the legacy adapter call; safeExecute turns any
     * exception into a beaconScanFail event.
     */
    private void startScan() {
        Log.d(TAG, "startScan");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mBluetoothLeScanner != null) {
            safeExecute(new Runnable() {
                @Override
                public void run() {
                    mBluetoothLeScanner.startScan(mScanFilters, mScanSettings, mScanCallback);
                }
            });
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && mBluetoothAdapter != null) {
            safeExecute(new Runnable() {
                @Override
                public void run() {
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                }
            });
        }
    }

    /**
     * Mirrors startScan's choice of API, so it stops whichever scan startScan began with the same
     * callback object.
     */
    private void stopScan() {
        Log.d(TAG, "stopScan");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mBluetoothLeScanner != null) {
            safeExecute(new Runnable() {
                @Override
                public void run() {
                    mBluetoothLeScanner.stopScan(mScanCallback);
                }
            });
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && mBluetoothAdapter != null) {
            safeExecute(new Runnable() {
                @Override
                public void run() {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            });
        }
    }

    private void safeExecute(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            sendBluetoothFailEvent(e.getMessage());
        }
    }

    /**
     * Returns an empty array when nothing was collected. Otherwise it adds one map per address and
     * clears currentMap, so each report holds only beacons heard since the previous one.
     */
    private WritableArray generateIbeaconList() {
        WritableArray array = Arguments.createArray();
        if (currentMap.size() == 0)
            return array;
        BCNLog.t("back_valid_beacon_list");
        for (String address : currentMap.keySet()) {
            array.pushMap(generateDict(currentMap.get(address)));
        }
        currentMap.clear();
        return array;
    }

    /**
     * bssid joins the upper-cased UUID, major and minor with hyphens; for example, major 10 and
     * minor 3 give the UUID followed by "-10-3".
     */
    private WritableMap generateDict(IBeacon beacon) {
        if (beacon == null)
            return null;

        WritableMap map = Arguments.createMap();
        map.putString("uuid", beacon.getProximityUuid().toUpperCase(Locale.ENGLISH));
        map.putInt("major", beacon.getMajor());
        map.putInt("minor", beacon.getMinor());
        map.putInt("proximity", beacon.getProximity());
        map.putDouble("accuracy", beacon.getAccuracy());
        map.putInt("rssi", beacon.getRssi());
        map.putString("bssid", beacon.getProximityUuid().toUpperCase(Locale.ENGLISH) + "-" + beacon.getMajor() + "-" + beacon.getMinor());
        return map;
    }

    /**
     * Linear search with case-insensitive comparison; an empty list matches nothing.
     */
    public boolean containUUID(String uuid) {
        for (String exsited : uuidList) {
            if (exsited.equalsIgnoreCase(uuid))
                return true;
        }
        return false;
    }

    /**
     * Reports how many distinct addresses have been heard in the current scan window, not how many
     * beacons passed the filter.
     */
    private void sendScanBleDeviceInfo() {
        int count = bleDevices.size();
        WritableMap map = Arguments.createMap();
        map.putInt("count", count);

        EventUtils.sendEventByProjectId(reactContext, reactContext.getProjectId(), "scanBleDeviceInfo", map);
    }

    /**
     * 结束handler线程，并注销蓝牙状态广播接收器
     */
    public void onDispose() {
        // quitSafely lets messages that are already due run and drops delayed ones, which ends the
        // scan and upload cycles.
        if (handlerThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
        }
        if (mBluetoothStateReceiver != null) {
            ApplicationUtil.getApplication().unregisterReceiver(mBluetoothStateReceiver);
            // Nulled so a second onDispose() does not unregister the receiver again.
            mBluetoothStateReceiver = null;
        }
    }
}
