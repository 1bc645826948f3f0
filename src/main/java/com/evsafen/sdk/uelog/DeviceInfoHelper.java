/*
 * Collects hardware and build properties, posts them as a JSON form field to a gid endpoint, and
 * stores any gid the server returns through GidHelper. requestIfNeed asks GidHelper for a gid and
 * then starts a background thread. Every 30 seconds that thread builds a GidParam and posts it,
 * until GidHelper reports a non-empty gid. Each property is checked against its last value in the
 * "device" preferences. Changed values are staged on one editor held in mPendingEditor and applied
 * only after a successful response, while mIsOnRequest keeps at most one upload in flight.
 */
package com.evsafen.sdk.uelog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.GlobalEnv;
import com.evsafen.PrivacyService;
import com.evsafen.sdk.SdkInitHelper;
import com.evsafen.sdk.bean.request.GidParam;
import com.evsafen.sdk.bean.response.GidResult;
import com.evsafen.sdk.encryption.EncryptionHelper;
import com.evsafen.sdk.utils.AppUtils;
import com.evsafen.sdk.utils.DeviceInfoUtils;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

public class DeviceInfoHelper {
    private static final String TAG = "DeviceInfoHelper";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static DeviceInfoHelper sInstance;

    /**
     * Chosen once at class load from GlobalEnv.isProduct(): the production host over HTTPS,
     * otherwise the test host over plain HTTP.
     */
    private static final String URL = GlobalEnv.isProduct() ? "https://ms.prod.example/stat/app/gid" :
            "http://ms.test.example/stat/app/gid";

    /**
     * Preference keys that hold the last seen value of a property, which compareAndUpdate reads
     * and then stages a replacement for.
     */
    private static final String KEY_DEVICE_MODEL = "device_model"; // 机型
    private static final String KEY_DEVICE_VERSION = "device_version"; // 版本号
    private static final String KEY_ANDROID_ID = "android_id";
    private static final String KEY_IMEI = "imei";
    private static final String KEY_SERIAL = "serial"; // 设备序列号
    private static final String KEY_WIFI_MAC = "wifi_mac";
    private static final String KEY_BLUETOOTH_MAC = "bluetooth_mac";
    private static final String KEY_SERIAL_NUMBER = "serial_number";
    private static final String KEY_CORE_NUMBER = "core_number"; // 核数
    private static final String KEY_SENSORS = "sensors";
    private static final String KEY_DISPLAY_WIDTH = "display_width";
    private static final String KEY_DISPLAY_HEIGHT = "display_height";
    private static final String KEY_KERNEL_VERSION = "kernel_version"; // kernal

    private static final String KEY_SDK_VERSION = "sdk_version";
    private static final String KEY_BRAND = "brand";
    private static final String KEY_INCREMENTAL = "incremental";
    private static final String KEY_BOARD = "board";
    private static final String KEY_BOOTLOADER = "bootloader";
    private static final String KEY_FINGERPRINT = "fingerprint";
    private static final String KEY_HARDWARE = "hardware";
    private static final String KEY_DEVICE = "device";
    private static final String KEY_PRODUCT = "product";

    private static final String KEY_ABI = "abi";
    private static final String KEY_DISPLAY = "display";
    private static final String KEY_MANUFACTURER = "manufacturer";
    private static final String KEY_BUILD_ID = "build_id";
    private static final String KEY_BASE_OS = "base_os";

    private Context mContext;
    private EncryptionHelper mEncryptionHelper;
    private GidHelper mGidHelper;
    private SharedPreferences mSharePreferences;
    /**
     * Set by the first requestIfNeed call, so later calls return at once and only one polling
     * thread is started per instance.
     */
    private boolean mHasRequested;
    /**
     * True from the moment a polling tick claims a turn until its request ends. The failure,
     * success, serialization-error and null-param paths each set it back to false so the next tick
     * can try again.
     */
    private AtomicBoolean mIsOnRequest;
    /**
     * Written on the polling thread and read on the OkHttp callback thread, hence volatile. It
     * always holds the editor from the most recent assembleDeviceIdParam.
     */
    private volatile SharedPreferences.Editor mPendingEditor;

    /**
     * Keeps the context exactly as passed, and opens the private "device" preferences used for
     * change detection.
     */
    private DeviceInfoHelper(Context context) {
        mContext = context;
        mGidHelper = GidHelper.getInstance(context);
        mEncryptionHelper = EncryptionHelper.getInstance(mContext);
        mSharePreferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        mIsOnRequest = new AtomicBoolean();
    }

    /**
     * Lazy singleton with a double check under the class lock. The context from the first call is
     * kept and later arguments are ignored.
     */
    public static DeviceInfoHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (DeviceInfoHelper.class) {
                if (sInstance == null) {
                    sInstance = new DeviceInfoHelper(context);
                }
            }
        }
        return sInstance;
    }

    public void requestIfNeed() {
        if (!mHasRequested) {
            mHasRequested = true;
        } else {
            return;
        }

        // The gid passed to onResult is not used. The thread instead rechecks mGidHelper.getGid()
        // after each attempt, so uploads continue until a gid is found locally or saved from a
        // response.
        mGidHelper.getGid(new GidHelper.Callback() {
            @Override
            public void onResult(String gid) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            do {
                                // If the previous request is still pending, compareAndSet fails
                                // and this tick is skipped. For example, a request that takes 40
                                // seconds makes the 30-second tick do nothing, and the next tick
                                // at 60 seconds tries again.
                                if (mIsOnRequest.compareAndSet(false, true)) {
                                    GidParam param = assembleDeviceIdParam();
                                    if (null != param) {
                                        request(param);
                                    } else {
                                        mIsOnRequest.set(false);
                                    }
                                }
                                // The sleep comes before the gid check. So even when a gid already
                                // exists, one upload carrying that gid is made and the thread
                                // exits 30 seconds later.
                                Thread.sleep(1000 * 30);
                            } while (TextUtils.isEmpty(mGidHelper.getGid()));
                        } catch (InterruptedException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Builds the upload body. Each field is included when compareAndUpdate reports a change, or on
     * the first run (no local gid), so the server gets a full snapshot first.
     */
    private GidParam assembleDeviceIdParam() {
        // isRoot is sent as "1" or "0", and deviceId is sent on every upload without change
        // detection.
        GidParam param = new GidParam();
        param.isRoot = String.valueOf(AppUtils.isRoot() ? 1 : 0);
        param.deviceId = DeviceInfoUtils.getSyntheticDeviceID();
        String localGid = mGidHelper.getGid();
        boolean isFirstTime = TextUtils.isEmpty(localGid);

        if (!TextUtils.isEmpty(localGid)) {
            param.gid = localGid;
        }
        SharedPreferences.Editor editor = mSharePreferences.edit();
        // compareAndUpdate is called before the isFirstTime test. Because || short-circuits,
        // swapping the operands would skip staging the value on the first run, and the next run
        // would see every field as changed again.
        if (compareAndUpdate(KEY_DEVICE_MODEL, Build.MODEL, editor) || isFirstTime) {
            param.deviceModel = Build.MODEL;
        }

        // 系统版本变化
        if (compareAndUpdate(KEY_DEVICE_VERSION, Build.VERSION.RELEASE, editor)
                || isFirstTime) {
            param.deviceVersion = Build.VERSION.RELEASE;
        }

        // android_id变化
        if (!SdkInitHelper.sJSRequestPermission) {
            String androidId = DeviceInfoUtils.getAndroidId();
            if (compareAndUpdate(KEY_ANDROID_ID, androidId, editor)
                    || isFirstTime) {
                param.androidId = androidId;
            }
            if (PrivacyService.isPrivacyAgreed()) {
                String imei = DeviceInfoUtils.getIMEI();
                if (compareAndUpdate(KEY_IMEI, imei, editor)
                        || isFirstTime) {
                    param.imei = imei;
                }
            }
            // getSerial is called once for the comparison and again for the value placed in the
            // param.
            if (compareAndUpdate(KEY_SERIAL, DeviceInfoUtils.getSerial(), editor)
                    || isFirstTime) {
                param.serial = DeviceInfoUtils.getSerial();
            }

            if (PrivacyService.isPrivacyAgreed()) {
                String wifMac = DeviceInfoUtils.getMacAddr();
                if (compareAndUpdate(KEY_WIFI_MAC, wifMac, editor)
                        || isFirstTime) {
                    param.wifiMac = wifMac;
                }
            }

            if (PrivacyService.isPrivacyAgreed()) {
                String bluetoothMac = DeviceInfoUtils.getBluetoothAddr();
                if (compareAndUpdate(KEY_BLUETOOTH_MAC, bluetoothMac, editor)
                        || isFirstTime) {
                    param.bluetoothMac = bluetoothMac;
                }
            }

            if (compareAndUpdate(KEY_SERIAL, DeviceInfoUtils.getSerial(), editor)
                    || isFirstTime) {
                param.serial = DeviceInfoUtils.getSerial();
            }
        }


        int coreNumber = DeviceInfoUtils.getNumberOfCPUCores();
        if (compareAndUpdate(KEY_CORE_NUMBER, String.valueOf(coreNumber), editor) || isFirstTime) {
            param.coreNumber = coreNumber;
        }

        // When the metrics are null, width, height and density are all omitted. Otherwise density
        // is sent every time with no stored comparison.
        DisplayMetrics dm = DeviceInfoUtils.getDisplayMetrics(mContext);
        if (null != dm) {
            if (compareAndUpdate(KEY_DISPLAY_WIDTH, String.valueOf(dm.widthPixels), editor)
                    || isFirstTime) {
                param.displayWidth = dm.widthPixels;
            }
            if (compareAndUpdate(KEY_DISPLAY_HEIGHT, String.valueOf(dm.heightPixels), editor)
                    || isFirstTime) {
                param.displayHeight = dm.heightPixels;
            }
            param.displayDensity = dm.density;
        }
        String kernelVersion = DeviceInfoUtils.getKernelVersion();
        if (compareAndUpdate(KEY_KERNEL_VERSION, kernelVersion, editor) || isFirstTime) {
            param.kernelVersion = kernelVersion;
        }
        // List values go through the set overload, so order and repeats don't count as a change.
        // For example, sensors [a, b] after a stored [b, a] reports no change and the field is
        // left out.
        List<String> sensors = DeviceInfoUtils.getSensorNameList();
        if (compareAndUpdate(KEY_SENSORS, sensors, editor) || isFirstTime) {
            param.sensors = sensors;
        }

        if (compareAndUpdate(KEY_BUILD_ID, Build.ID, editor) || isFirstTime) {
            param.buildId = Build.ID;
        }
        if (compareAndUpdate(KEY_DISPLAY, Build.DISPLAY, editor) || isFirstTime) {
            param.display = Build.DISPLAY;
        }
        if (compareAndUpdate(KEY_PRODUCT, Build.PRODUCT, editor) || isFirstTime) {
            param.product = Build.PRODUCT;
        }
        if (compareAndUpdate(KEY_DEVICE, Build.DEVICE, editor) || isFirstTime) {
            param.device = Build.DEVICE;
        }
        if (compareAndUpdate(KEY_BOARD, Build.BOARD, editor) || isFirstTime) {
            param.board = Build.BOARD;
        }
        if (compareAndUpdate(KEY_MANUFACTURER, Build.MANUFACTURER, editor) || isFirstTime) {
            param.manufacturer = Build.MANUFACTURER;
        }
        if (compareAndUpdate(KEY_BRAND, Build.BRAND, editor) || isFirstTime) {
            param.brand = Build.BRAND;
        }
        if (compareAndUpdate(KEY_BOOTLOADER, Build.BOOTLOADER, editor) || isFirstTime) {
            param.bootloader = Build.BOOTLOADER;
        }
        if (compareAndUpdate(KEY_HARDWARE, Build.HARDWARE, editor) || isFirstTime) {
            param.hardware = Build.HARDWARE;
        }


        List<String> abiList = DeviceInfoUtils.getSupportedABIList();
        if (compareAndUpdate(KEY_ABI, abiList, editor) || isFirstTime) {
            param.abi = abiList;
        }
        if (compareAndUpdate(KEY_INCREMENTAL, Build.VERSION.INCREMENTAL, editor) || isFirstTime) {
            param.incremental = Build.VERSION.INCREMENTAL;
        }
        // BASE_OS exists only from API 23, so older devices never send or store it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (compareAndUpdate(KEY_BASE_OS, Build.VERSION.BASE_OS, editor) || isFirstTime) {
                param.baseOS = Build.VERSION.BASE_OS;
            }

        }


        // Numbers are stored and compared as strings; SDK level 30 is kept as "30", and a later
        // "31" counts as a change.
        if (compareAndUpdate(KEY_SDK_VERSION, String.valueOf(Build.VERSION.SDK_INT), editor) || isFirstTime) {
            param.sdkVersion = Build.VERSION.SDK_INT;
        }
        if (compareAndUpdate(KEY_FINGERPRINT, Build.FINGERPRINT, editor) || isFirstTime) {
            param.fingerprint = Build.FINGERPRINT;
        }

        // Every compareAndUpdate call shares one editor, so all stored values are applied
        // together, asynchronously, once the server accepts the upload.
        mPendingEditor = editor;
        return param;
    }

    /**
     * Serializes the param with Jackson into the "data" form field and enqueues the POST. It
     * returns before the response arrives, and mIsOnRequest is cleared later by the callback.
     */
    private void request(GidParam deviceIdParam) {
        try {
            String jsonStr = new ObjectMapper().writeValueAsString(deviceIdParam);
            if (TextUtils.isEmpty(jsonStr)) {
                mIsOnRequest.set(false);
                return;
            }
            FormBody requestBody = new FormBody.Builder()
                    .add("data", jsonStr)
                    .build();
            Request request = new Request.Builder()
                    .url(URL)
                    .post(requestBody)
                    .build();

            long in = SystemClock.elapsedRealtime();
            OkHttpClientProvider.getOkHttpClient()
                    .newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            mIsOnRequest.set(false);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            long out = SystemClock.elapsedRealtime();
                            try {
                                // Staged preferences are applied only when the HTTP status
                                // succeeds and the body's ret is true. Otherwise the stored values
                                // stay old, so the next tick sees the same differences and sends
                                // those fields again.
                                if (response.isSuccessful()) {
                                    // An IOException from reading or parsing the body leaves
                                    // onResponse through the finally block below. The response is
                                    // still closed and the flag cleared.
                                    final String string = response.body().string();
                                    GidResult gidResult = new ObjectMapper().readValue(string, GidResult.class);
                                    if (null != gidResult
                                            && gidResult.ret) {
                                        SharedPreferences.Editor pendingEditor = mPendingEditor;
                                        if (null != pendingEditor) {
                                            pendingEditor.apply();
                                        }
                                        GidResult.DeviceIdData data = gidResult.data;
                                        // sCallbackList is cleared once a gid has been saved
                                        if (data != null
                                                && !TextUtils.isEmpty(data.gid)
                                                && null != GidHelper.sCallbackList) {
                                            mGidHelper.saveGid(data.gid);
                                            Log.d(TAG, "from network save gid: " + data.gid);
                                        }
                                    }
                                }
                            } finally {
                                // Runs whatever the outcome, so a bad body can't leave the flag
                                // stuck at true and stop all further ticks.
                                response.close();
                                mIsOnRequest.set(false);
                            }
                        }
                    });
        } catch (JsonProcessingException e) {
            Log.e(TAG, e.getMessage(), e);
            mIsOnRequest.set(false);
        }
    }

    /**
     * Null-safe comparison: two nulls, or the same object, are equal, and exactly one null is
     * unequal.
     */
    private boolean setEquals(Set<String> oldSet, Set<String> newSet) {
        if (oldSet == newSet) {
            return true;
        }
        if (oldSet == null
                || newSet == null) {
            return false;
        }
        return oldSet.equals(newSet);
    }

    /**
     * True when value differs from the one stored under key, which it then replaces.
     */
    private boolean compareAndUpdate(String key, List<String> value, SharedPreferences.Editor editor) {
        // A null list becomes a null set. putStringSet with null removes the key, so a property
        // that disappears counts as a change once.
        Set<String> newSet = value == null ? null : new HashSet<>(value);
        if (setEquals(mSharePreferences.getStringSet(key, null), newSet)) {
            return false;
        }
        editor.putStringSet(key, newSet);
        return true;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a property that is null and was never stored
     * reports no change and stages nothing.
     */
    private boolean compareAndUpdate(String key, String value, SharedPreferences.Editor editor) {
        if (TextUtils.equals(mSharePreferences.getString(key, null), value)) {
            return false;
        }
        editor.putString(key, value);
        return true;
    }
}
