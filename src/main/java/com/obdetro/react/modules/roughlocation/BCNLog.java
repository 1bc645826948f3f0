/*
 * Records nearby Bluetooth LE and Wi‑Fi sightings and named tick times into static maps, and once
 * a minute builds a single JSON report and writes it with Log.u. start() sets the started flag,
 * schedules the repeating runnable and registers a built-in Collector that drains those maps into
 * the report. ble(), wifi() and r() do nothing until start() has run, while t() records at any
 * time. On each tick the "locationBeaconLog" config flag (default true) is read; when it is false,
 * clean() cancels the schedule and empties all state, so start() must be called again to resume.
 */
package com.obdetro.react.modules.roughlocation;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.evsafen.sdk.config.ConfigCenter;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BCNLog {

    private static final String TAG = "BeaconLog";
    /**
     * One minute in milliseconds, used both as the report period and as the modulus for tick
     * offsets in t() and for the first delay in start().
     */
    private static final int INTERVAL_TIME = 60 * 1000;


    /**
     * Every post and the removeCallbacks in clean() go through this one handler, so cancelling
     * only works on runnables posted here.
     */
    private static Handler sHandler = HandlerProvider.getShadowHandler();


    private static List<Collector> sColList = new ArrayList<>();
    /**
     * Maps each reason passed to t() to the millisecond offsets within the minute at which it was
     * called; drained into "tik" on every report.
     */
    private static Map<String, List<Integer>> sTags = new ConcurrentHashMap<>();

    private static Map<String, BleHolder> sBleMap = new ConcurrentHashMap<>();
    private static Map<String, WifiHolder> sWifiMap = new ConcurrentHashMap<>();

    /**
     * Captured when the class loads, so "appUseTime" measures time since class initialisation, not
     * since start().
     */
    private static final long startTime = SystemClock.elapsedRealtime();

    /**
     * Incremented once per report by the built-in collector and never reset, not even by clean().
     */
    private static int count = 0;

    private static boolean started = false;

    private static Runnable runnable = new Runnable() {
        @Override
        public void run() {

            // Read on every tick, so switching the flag off stops reporting at the next minute and
            // clears all collected data.
            boolean open = ConfigCenter.getInstance().getBooleanConfig("locationBeaconLog", true);
            if (!open) {
                clean();
                return;
            }

            // Rescheduling before send() keeps the next tick queued even if sending throws; later
            // ticks use a plain 60000 ms delay rather than re-aligning to the minute.
            sHandler.postDelayed(this, INTERVAL_TIME);
            send();
        }
    };

    public static void start() {
        started = true;
        // First delay runs to the next wall-clock minute boundary: if currentTimeMillis() % 60000
        // is 15000, the first report fires 45000 ms later.
        sHandler.postDelayed(runnable, INTERVAL_TIME - System.currentTimeMillis() % INTERVAL_TIME);

        Collector collector = new Collector() {

            @Override
            public void sendLog(JSONObject param) throws Exception {
                param.put("BeaconLog", "v1.2");
                param.put("logCounter", ++count);


                // elapsedRealtime() counts from device boot, so this is uptime formatted by
                // time().
                param.put("fromInit", time(SystemClock.elapsedRealtime()));
                param.put("appUseTime", time(SystemClock.elapsedRealtime() - startTime));

                param.put("sdk", Build.VERSION.SDK_INT);
                param.put("brand", Build.BRAND);


                // Tags are serialised and then cleared, so each report carries only the ticks
                // recorded since the previous one.
                param.put("tik", new JSONObject(sTags));

                sTags.clear();

                param.put("bleCount", sBleMap.size());

                JSONArray ble = new JSONArray();
                // Each device becomes an object with short keys: a address, r strongest RSSI, n
                // name, b "BG-major-minor" label, d beacon text.
                for (Map.Entry<String, BleHolder> entry : sBleMap.entrySet()) {
                    JSONObject bleJson = new JSONObject();
                    bleJson.put("a", entry.getKey());
                    BleHolder holder = entry.getValue();
                    bleJson.put("r", holder.rssi);
                    bleJson.put("n", holder.name);
                    bleJson.put("b", holder.bcName);
                    bleJson.put("d", holder.bcInfo);
                    ble.put(bleJson);
                }
                sBleMap.clear();

                param.put("ble", ble);

                param.put("wifiCount", sWifiMap.size());

                JSONArray wifi = new JSONArray();
                // Each access point becomes an object with a address, n name and l stored level.
                for (Map.Entry<String, WifiHolder> entry : sWifiMap.entrySet()) {
                    JSONObject wifiJson = new JSONObject();
                    wifiJson.put("a", entry.getKey());
                    WifiHolder holder = entry.getValue();
                    wifiJson.put("n", holder.name);
                    wifiJson.put("l", holder.level);
                    wifi.put(wifiJson);
                }

                param.put("wifi", wifi);
                sWifiMap.clear();

                // BluetoothManager and WifiManager.isScanAlwaysAvailable() need API 18, so older
                // devices report no radio state at all.
                if (Build.VERSION.SDK_INT >= 18) {
                    Context context = ApplicationUtil.getContext().getApplicationContext();

                    BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                    if (bluetoothManager != null) {
                        BluetoothAdapter adapter = bluetoothManager.getAdapter();
                        if (adapter != null) {
                            param.put("bleOn", adapter.isEnabled());
                            param.put("btSupport", context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH));
                            param.put("bleSupport", context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
                        } else {
                            // A null adapter and a null BluetoothManager both produce the same
                            // "bleError" text.
                            param.put("bleError", "BtManager is null");
                        }
                    } else {
                        param.put("bleError", "BtManager is null");
                    }

                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        param.put("wifiScan", wifiManager.isScanAlwaysAvailable());
                        param.put("wifiOn", wifiManager.isWifiEnabled());
                    } else {
                        param.put("wifiError", "WifiManager is null");
                    }

                }


            }
        };

        // Registration succeeds because started was set to true at the top of start().
        r(collector);

    }


    /**
     * Picks the largest unit that keeps the value under 60: 45000 ms gives "45.0 S", 90000 gives
     * "1.5 M", 5400000 gives "1.5 H". Locale.CHINA keeps '.' as the decimal separator whatever the
     * device locale.
     */
    private static String time(long time) {
        double s = time / 1000.0;

        if (s < 60) {
            return String.format(Locale.CHINA, "%.1f S", s);
        }

        double m = s / 60.0;
        if (m < 60) {
            return String.format(Locale.CHINA, "%.1f M", m);
        }

        double h = m / 60.0;

        return String.format(Locale.CHINA, "%.1f H", h);

    }

    /**
     * All collectors fill one shared object in registration order; an exception in one is logged
     * and the rest still run, so a partial report is still written.
     */
    private static void send() {
        JSONObject param = new JSONObject();

        for (Collector collector : sColList) {
            try {
                collector.sendLog(param);
            } catch (Exception e) {
                Log.u(TAG, ErrorStackUtil.getCrashStack(e));
            }
        }

        Log.u(param);
    }

    /**
     * Also unregisters the built-in collector, so only a new start() brings reporting back.
     */
    public static void clean() {
        started = false;

        sHandler.removeCallbacks(runnable);

        sColList.clear();
        sTags.clear();
        sWifiMap.clear();
        sBleMap.clear();
    }

    /**
     * Not gated by started. The stored value is the offset within the current minute, for example
     * a call at 12:00:07.250 stores 7250.
     */
    public static void t(String reason) {
        List<Integer> ticks = sTags.get(reason);
        if (ticks == null) {
            ticks = new ArrayList<>();
            sTags.put(reason, ticks);
        }
        ticks.add((int) (System.currentTimeMillis() % INTERVAL_TIME));
    }

    /**
     * Sightings are merged per address within one interval: the highest RSSI wins, a non-empty
     * device name replaces the stored one, and a non-null beacon overwrites the label and text.
     */
    public static void ble(BluetoothDevice device, int rssi, IBeacon beacon) {
        if (!started) {
            return;
        }
        if (device == null) {
            return;
        }
        String addr = device.getAddress();
        BleHolder holder = sBleMap.get(addr);
        if (holder == null) {
            holder = new BleHolder();
            sBleMap.put(addr, holder);
        }
        if (rssi > holder.rssi) {
            holder.rssi = rssi;
        }

        if (!TextUtils.isEmpty(device.getName())) {
            holder.name = device.getName();
        }

        if (beacon != null) {
            holder.bcName = "BG-" + beacon.getMajor() + "-" + beacon.getMinor();
            holder.bcInfo = beacon.toString();
        }
    }

    /**
     * A null addr throws NullPointerException because ConcurrentHashMap rejects null keys.
     */
    public static void wifi(String addr, String name, int level) {
        if (!started) {
            return;
        }
        WifiHolder holder = sWifiMap.get(addr);
        if (holder == null) {
            holder = new WifiHolder();
            sWifiMap.put(addr, holder);
        }
        // The stored level only rises: it keeps the greater of its current value, which starts at
        // 0, and the new level.
        if (level > holder.level) {
            holder.level = level;
        }

        if (!TextUtils.isEmpty(name)) {
            holder.name = name;
        }
    }


    public static void r(Collector collector) {
        if (!started) {
            return;
        }
        sColList.add(collector);
    }

    private static class WifiHolder {
        public int level;
        public String name;
    }

    private static class BleHolder {
        /**
         * Starts at -222 so that the first real reading replaces it through the greater-than check
         * in ble().
         */
        public int rssi = -222;
        public String name;
        public String bcName;
        public String bcInfo;
    }

    /**
     * Implementations add keys to the shared report object; any exception they throw is caught and
     * logged by send().
     */
    public static interface Collector {
        void sendLog(JSONObject param) throws Exception;
    }
}
