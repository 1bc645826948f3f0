/*
 * Builds JSON log records filled with app and device attributes and uploads them as a multipart
 * POST to a logging endpoint on a background handler, retrying after failures. init must run
 * first, because it sets the context the collectors read and the endpoint the upload uses.
 * getWrappedLog fills a shared list of collectors on first use; each collector yields one field
 * and may keep its first non-null value. sendLog posts a SendRunnable to one shared handler. That
 * runnable writes each record as one line of a single file part, posts itself again after a fixed
 * delay on any exception, and releases a caller blocked in awaitFirst when its first attempt ends.
 */
package com.evsafen.sdk.recovery;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.utils.HandlerProvider;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 写日志
 */
public class URLCLog {
    /**
     * Delay in milliseconds (5000) before a failed upload is posted again; nothing limits how many
     * times this repeats.
     */
    public static final int RETRY_TIME = 5 * 1000;
    private static final String TAG = "URLCLog";
    /**
     * Appended to the endpoint in init, so every upload URL carries these query flags.
     */
    private static final String UPLOAD_PARAM = "?decode=0&gzip=0";
    /**
     * Made once per process, so every request uses the same random multipart boundary string; a
     * random UUID is unlikely to appear inside the JSON text.
     */
    private static final String BOUNDARY = UUID.randomUUID().toString();
    /**
     * Filled by addCollector on the first getWrappedLog call; a copy-on-write list lets iteration
     * run while another thread adds to it.
     */
    private static final List<Collector> collectors = new CopyOnWriteArrayList<>();
    /**
     * Set only by init; SendRunnable builds its URL from it, so init must run before any send.
     */
    private static String UPLOAD_API;
    private static Context context;
    /**
     * Taken from HandlerProvider on the first sendLog call and reused for every later send and
     * retry.
     */
    private static Handler sHandler;

    public static void init(Context context, boolean isRelease) {
        URLCLog.context = context;
        UPLOAD_API = isRelease ? "https://logs.example/uelog/logging/upload" : "http://logs-beta.example/logging/upload";
        UPLOAD_API += UPLOAD_PARAM;
    }


    /**
     * A null or empty array returns with nothing queued. With a positive timeout the caller blocks
     * for up to that many milliseconds until the first upload attempt ends, whether it succeeds or
     * fails; a timeout of 0 returns at once.
     */
    public static void sendLog(JSONObject[] jsonLogs, long timeout) {
        if (jsonLogs == null || jsonLogs.length <= 0) return;
        if (sHandler == null) {
            sHandler = HandlerProvider.getShadowHandler();
        }
        SendRunnable sender = new SendRunnable(jsonLogs);
        sHandler.post(sender);
        // Posting comes before waiting; if the runnable has already finished, awaitFirst sees done
        // and returns without blocking.
        if (timeout > 0) sender.awaitFirst(timeout);
    }

    /**
     * Sends one record made of the collected device fields plus native_key and native_value,
     * without waiting; put leaves out a null key or value.
     */
    public static void sendLog(String key, String value) {
        JSONObject log = getWrappedLog();
        putLogKV(log, key, value);
        sendLog(new JSONObject[]{log}, 0);
    }

    /**
     * Adds a fixed package_info block and a wmonitor counter of value 1 under metric app_exception
     * to the given object, then returns that same object. Null module, moduleType or name values
     * are left out because put skips nulls.
     */
    public static JSONObject wrapCounter(JSONObject log, String module, String moduleType, String name) {
        JSONObject packageInfo = new JSONObject();
        // Each nested object is attached before it is filled; org.json keeps the reference, so the
        // puts that follow show up inside log.
        put(log, "package_info", packageInfo);
        put(packageInfo, "project_id", "sample-app-android");
        put(packageInfo, "version", "0");

        JSONObject wmonitor = new JSONObject();
        put(log, "wmonitor", wmonitor);
        put(wmonitor, "metricName", "app_exception");
        put(wmonitor, "handleType", "Counter");
        put(wmonitor, "value", 1);
        put(wmonitor, "extra", name);

        JSONObject tags = new JSONObject();
        put(wmonitor, "tags", tags);
        put(tags, "moduleType", moduleType);
        put(tags, "errorType", "exception");
        put(tags, "module", module);
        put(tags, "pid", GlobalEnv.getPid());

        return log;
    }

    public static void putLogKV(JSONObject log, String key, String value) {
        put(log, "native_key", key);
        put(log, "native_value", value);
    }

    /**
     * Builds a new object on each call, with one entry for each collector that returns a non-null
     * value. A collector that throws, for example on a reflection failure or a null context before
     * init, is logged and skipped, so one bad field does not lose the whole record.
     */
    public static JSONObject getWrappedLog() {
        if (collectors.isEmpty()) addCollector();
        JSONObject log = new JSONObject();
        for (Collector collector : collectors) {
            try {
                Object data = collector.getDataOrCache(context);
                if (data != null) log.put(collector.key, data);
            } catch (Throwable e) {
                Log.e(TAG, ErrorStackUtil.getCrashStack(e));
            }
        }
        return log;
    }

    /**
     * Returns false and leaves o unchanged when key or value is null, or when JSONObject.put
     * throws, for example on a non-finite double; the exception is logged, not rethrown.
     */
    public static boolean put(JSONObject o, String key, Object value) {
        boolean success = false;
        if (key == null || value == null) return success;
        try {
            o.put(key, value);
            success = true;
        } catch (Exception e) {
            Log.e(TAG, ErrorStackUtil.getCrashStack(e));
        }
        return success;
    }

    /**
     * A null argument is ignored and close errors are only logged. It is called from finally
     * blocks, so cleanup cannot throw over the original outcome.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            Log.e(TAG, ErrorStackUtil.getCrashStack(e));
        }
    }

    /**
     * Registers the whole collector set; the array order is the order in which fields are put into
     * each record. Non-cacheable collectors such as client_time and boot_time are read fresh for
     * every record.
     */
    private static void addCollector() {
        Collector[] collectorsToAdd = new Collector[]{
                new Collector<String>("pid", true) {
                    @Override
                    public String getData(Context cxt) {
                        return GlobalEnv.getPid();
                    }
                },
                new Collector<String>("app_version", true) {
                    @Override
                    public String getData(Context cxt) {
                        return GlobalEnv.getVid();
                    }
                },
                new Collector<String>("client_time", false) {
                    @Override
                    public String getData(Context cxt) {
                        // A new formatter on each call, with millisecond precision in the device's
                        // default time zone; the locale affects only formatting symbols.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
                        return format.format(new Date());
                    }
                },
                new Collector<Long>("boot_time", false) {
                    @Override
                    public Long getData(Context cxt) {
                        // Milliseconds since boot, counting time spent in deep sleep.
                        return SystemClock.elapsedRealtime();
                    }
                },
                new Collector<String>("android_id", true) {
                    @Override
                    public String getData(Context cxt) {
                        return Settings.Secure.getString(cxt.getContentResolver(), Settings.Secure.ANDROID_ID);
                    }
                },
                new Collector<String>("imei", true) {
                    @Override
                    public String getData(Context cxt) {
                        String deviceId = null;
                        // Below API 23 no runtime check is needed. Without the permission the
                        // result is null, and since the cache keeps only non-null values it is
                        // read again for the next record.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || (cxt.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
                            TelephonyManager telephonyManager = (TelephonyManager) cxt.getSystemService(Context.TELEPHONY_SERVICE);
                            deviceId = telephonyManager.getDeviceId();
                        }
                        return deviceId;
                    }
                },
                new Collector<String>("sim_serial_number", true) {
                    @Override
                    public String getData(Context cxt) {
                        // Starts as an empty string, so without permission it returns "", which is
                        // non-null. That value is cached and sent as "" for the rest of the
                        // process, even if permission is granted later.
                        String serialNumber = "";
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || (cxt.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
                            TelephonyManager telephonyManager = (TelephonyManager) cxt.getSystemService(Context.TELEPHONY_SERVICE);
                            serialNumber = telephonyManager.getSimSerialNumber();
                        }
                        return serialNumber;
                    }
                },
                new Collector<String>("serial", true) {
                    @SuppressLint("MissingPermission")
                    @Override
                    public String getData(Context cxt) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
                        String serialNumber = null;
                        // From API 28 the serial comes from Build.getSerial through reflection,
                        // and only when READ_PHONE_STATE is granted, otherwise null. Reflection
                        // exceptions propagate and getWrappedLog drops the field; older versions
                        // read the Build.SERIAL field.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            //Android9.0及以上版本
                            if (ActivityCompat.checkSelfPermission(cxt, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                                Class<?> c = Build.class;
                                Method method = c.getDeclaredMethod("getSerial");
                                serialNumber = (String) method.invoke(null);
                            }
                        } else {
                            serialNumber = android.os.Build.SERIAL;
                        }

                        return serialNumber;
                    }
                },
                new Collector<Integer>("core_number", true) {
                    @Override
                    public Integer getData(Context cxt) {
                        int coreNum = 0;
                        // Below API 17 this stays 0, which is non-null, so 0 is cached and sent.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            // Available exclusively 4.2 +
                            coreNum = Runtime.getRuntime().availableProcessors();
                        }
                        return coreNum;
                    }
                },
                new Collector<String>("wifi_mac", true) {
                    @Override
                    public String getData(Context cxt) throws SocketException {
                        // Tries eth0 first; a null or empty result falls through to wlan0 on API
                        // 23 and above, or to WifiManager's connection info, lowercased, on older
                        // versions.
                        String mac = getMacAddressByKey("eth0");
                        if (mac != null && mac.length() > 0) {
                            return mac;
                        }

                        if (Build.VERSION.SDK_INT >= 23) {
                            //Android 6.0 以后
                            mac = getMacAddressByKey("wlan0");
                        } else {
                            mac = null;
                            @SuppressLint("WifiManagerLeak")
                            WifiManager wm = (WifiManager) cxt.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            if (wm != null && wm.getConnectionInfo() != null) {
                                String macTmp = wm.getConnectionInfo().getMacAddress();
                                if (macTmp != null) {
                                    mac = macTmp.toLowerCase();
                                }
                            }
                        }
                        return mac;
                    }

                    // Returns the address of the first interface whose name matches ignoring case,
                    // or null if none matches or it has no hardware address. Each byte is written
                    // as two upper-case hex digits and a colon, then the last colon is removed and
                    // the text lowercased: bytes 0x0A,0x1B become "0A:1B:", then "0A:1B", then
                    // "0a:1b". A negative byte such as -1 prints "FF", because the formatter
                    // treats a Byte as unsigned 8-bit.
                    String getMacAddressByKey(String macKey) throws SocketException {
                        if (macKey == null) return null;

                        // A SocketException from the enumeration propagates to getWrappedLog,
                        // which logs it and skips wifi_mac.
                        List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                        for (NetworkInterface intf : all) {
                            if (!intf.getName().equalsIgnoreCase(macKey)) continue;

                            byte[] mac = intf.getHardwareAddress();

                            if (mac == null) return null;

                            StringBuilder buf = new StringBuilder();
                            for (byte aMac : mac) {
                                buf.append(String.format("%02X:", aMac));
                            }
                            // Guards an empty address array, which yields "" instead of removing a
                            // character that is not there.
                            if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);

                            return buf.toString().toLowerCase();
                        }
                        return null;
                    }
                },

                new Collector<String>("bluetooth_mac", true) {
                    @Override
                    public String getData(Context cxt) {
                        String bluetoothMac = null;
                        // Below API 23 the address comes from the default adapter; from API 23 it
                        // is read from the secure setting "bluetooth_address". Either way it is
                        // lowercased, or null if unavailable.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
                            if (blueadapter != null)
                                bluetoothMac = blueadapter.getAddress();
                        } else {
                            ContentResolver contentResolver = cxt.getContentResolver();
                            bluetoothMac = Settings.Secure.getString(contentResolver, "bluetooth_address");
                        }
                        return bluetoothMac != null ? bluetoothMac.toLowerCase() : null;
                    }
                },
                new Collector<String>("device_model", true) {
                    @Override
                    public String getData(Context cxt) {
                        return android.os.Build.MODEL;
                    }
                },
                new Collector<String>("device_version", true) {
                    @Override
                    public String getData(Context cxt) {
                        return Build.VERSION.RELEASE;
                    }
                },
                new Collector<String>("id", true) {
                    @Override
                    public String getData(Context cxt) {
                        return android.os.Build.ID;
                    }
                },
                new Collector<String>("display", true) {
                    @Override
                    public String getData(Context cxt) {
                        return android.os.Build.DISPLAY;
                    }
                },
                new Collector<String>("product", true) {
                    @Override
                    public String getData(Context cxt) {
                        return android.os.Build.PRODUCT;
                    }
                },
                new Collector<String>("device", true) {
                    @Override
                    public String getData(Context cxt) {
                        return Build.DEVICE;
                    }
                },
                new Collector<String>("board", true) {
                    @Override
                    public String getData(Context cxt) {
                        return android.os.Build.BOARD;
                    }
                },
                new Collector<String>("manufacturer", true) {
                    @Override
                    public String getData(Context cxt) {
                        return android.os.Build.MANUFACTURER;
                    }
                },
                new Collector<String>("brand", true) {
                    @Override
                    public String getData(Context cxt) {
                        return android.os.Build.BRAND;
                    }
                },
                new Collector<String>("bootloader", true) {
                    @Override
                    public String getData(Context cxt) {
                        return android.os.Build.BOOTLOADER;
                    }
                },
                new Collector<String>("hardware", true) {
                    @Override
                    public String getData(Context cxt) {
                        return Build.HARDWARE;
                    }
                },
                new Collector<String>("incremental", true) {
                    @Override
                    public String getData(Context cxt) {
                        return Build.VERSION.INCREMENTAL;
                    }
                },
                new Collector<String>("base_os", true) {
                    @Override
                    public String getData(Context cxt) {
                        // BASE_OS exists only from API 23; earlier versions return null, which is
                        // not cached, so it is checked again for each record.
                        if (Build.VERSION.SDK_INT >= 23) {
                            return Build.VERSION.BASE_OS;
                        }
                        return null;
                    }
                },
                new Collector<Integer>("sdk_int", true) {
                    @Override
                    public Integer getData(Context cxt) {
                        return Build.VERSION.SDK_INT;
                    }
                },
                new Collector<String>("fingerprint", true) {
                    @Override
                    public String getData(Context cxt) {
                        return Build.FINGERPRINT;
                    }
                },
                new Collector<String>("gid", true) {
                    @Override
                    public String getData(Context cxt) {
                        // Cached on its first non-null value, so later changes to the gid
                        // environment value are not picked up in this process.
                        return GlobalEnv.getEnvironment("gid");
                    }
                },
                new Collector<String>("device_id", true) {
                    @Override
                    public String getData(Context cxt) {
                        return GlobalEnv.getEnvironment("deviceId");
                    }
                },
        };
        // addAll adds the whole array to the copy-on-write list in one step.
        collectors.addAll(Arrays.asList(collectorsToAdd));
    }

    /**
     * key names the JSON field and getData computes the value. getDataOrCache returns the cached
     * value only when the collector is cacheable and the cache is non-null, so a null result is
     * retried on the next record while a non-null one stays fixed for the process.
     */
    private abstract static class Collector<T> {
        public final String key;
        private final boolean useCached;
        T cached = null;

        public Collector(String k, boolean cacheable) {
            key = k;
            useCached = cacheable;
        }

        public abstract T getData(Context cxt) throws Exception;

        public T getDataOrCache(Context cxt) throws Exception {
            if (useCached && cached != null) {
                return cached;
            }
            T data = getData(cxt);
            if (useCached) cached = data;
            return data;
        }
    }

    /**
     * One instance per sendLog call. The same instance is posted again on failure, so every retry
     * sends the same array, while done and latch let one caller wait for the first attempt.
     */
    private static class SendRunnable implements Runnable {
        private final JSONObject[] logs;
        private final AtomicBoolean done = new AtomicBoolean(false);
        private CountDownLatch latch = null;

        public SendRunnable(JSONObject[] log) {
            logs = log;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            DataOutputStream request = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(UPLOAD_API);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                // The boundary in this header must match the markers written into the body below.
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

                request = new DataOutputStream(connection.getOutputStream());

                // Body layout: an opening boundary, headers for one form field named "file", a
                // blank line, then each record's JSON as UTF-8 followed by CRLF, then the closing
                // boundary ending in "--". Two records become two lines inside one part.
                request.writeBytes("--" + BOUNDARY + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"file\"\r\n");
                request.writeBytes("Content-Type: application/octet-stream" + "\r\n\r\n");

                for (JSONObject log : logs) {
                    byte[] body = log.toString().getBytes(Charset.forName("UTF-8"));
                    request.write(body, 0, body.length);
                    request.writeBytes("\r\n");
                }
                request.writeBytes("--" + BOUNDARY + "--");
                request.flush();
                // The request stream is flushed and closed before the response is read.
                request.close();

                // Only the first line is read, and it must be a JSON object with an integer
                // "status". 0 logs success; any other value logs the response and is not retried.
                // Non-JSON text or a missing status throws and so leads to a retry.
                InputStream in = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
                String line = reader.readLine();
                JSONObject response = new JSONObject(line);
                if (response.getInt("status") == 0) {
                    Log.i(TAG, "send success");
                } else {
                    Log.e(TAG, response.toString());
                }
                reader.close();
                in.close();
            } catch (Exception e) {
                // Posts this same runnable again after 5 seconds on every exception. Execution
                // then goes on below and marks done, so a waiting caller is released after the
                // first attempt even when it failed.
                sHandler.postDelayed(this, RETRY_TIME);
                Log.e(TAG, ErrorStackUtil.getCrashStack(e));
            } finally {
                closeQuietly(request);
                closeQuietly(reader);
                if (connection != null) connection.disconnect();
            }

            // After the first attempt, retries stop here and leave the latch alone.
            if (done.get()) {
                return;
            }

            // Locking on done pairs with awaitFirst: a latch made there is either counted down
            // here, or never made because done is already true.
            synchronized (done) {
                done.set(true);

                if (latch != null) {
                    latch.countDown();
                }
                // Cleared so the finished state rests on done alone; later awaitFirst calls return
                // at their done checks.
                latch = null;
            }
        }

        /**
         * Blocks for at most millis and returns early when the first attempt ends; an interruption
         * is logged and the method returns.
         */
        public void awaitFirst(long millis) {
            if (done.get()) {
                return;
            }

            CountDownLatch waitLatch;
            synchronized (done) {
                // The check is repeated under the lock because run may set done after the unlocked
                // check; without it a latch could be made that is never counted down, and the
                // caller would wait the full timeout.
                if (done.get()) return;
                if (latch == null) latch = new CountDownLatch(1);
                // keep a local reference, run() may clear the field before we wait
                waitLatch = latch;
            }

            try {
                // The boolean result of await is ignored, so the caller cannot tell a timeout from
                // completion.
                waitLatch.await(millis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, ErrorStackUtil.getCrashStack(e));
            }
        }
    }
}
