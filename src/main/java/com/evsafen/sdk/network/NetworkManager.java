/*
 * Caches network facts per NetworkEnum key for 20 seconds and drops the whole cache when
 * NetBroadcastReceiver reports a network change. The singleton is created on first use and fills a
 * key-to-Supplier map once in its constructor. getValue serves a fresh, non-null cached value or
 * calls the supplier and stores the result with a monotonic timestamp; getAccuracyValue always
 * calls the supplier. Most suppliers return "" (0 for RSSI) when the privacy check fails, and that
 * placeholder is cached like any other value. The typed getters cast the stored Object, so each
 * supplier's return type must match its getter.
 */
package com.evsafen.sdk.network;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Pair;

import com.evsafen.PrivacyService;
import com.evsafen.sdk.bean.Supplier;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 网络信息缓存，缓存20秒内有效，网络变化时清空缓存
 */
public class NetworkManager {
    private static final String TAG = NetworkManager.class.getName();
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built manager,
     * supplier map included.
     */
    private static volatile NetworkManager instance;

    /**
     * 默认缓存有效时间20秒
     */
    private static final long EXPIRE_DURATION = 20 * 1000L;

    /**
     * Key to (elapsedRealtime at store time, value); concurrent because the getters read it while
     * the change listener may clear it.
     */
    private final ConcurrentHashMap<NetworkEnum, Pair<Long, Object>> resultMap;
    /**
     * Written only during construction and read-only afterwards, so it is read without locking.
     */
    private final Map<NetworkEnum, Supplier> mTaskWorkMap;

    private NetworkManager() {
        resultMap = new ConcurrentHashMap<NetworkEnum, Pair<Long, Object>>(10);
        mTaskWorkMap = new HashMap<>();
        init(ApplicationUtil.getApplication());
    }

    private void init(final Context application) {
        addWork(NetworkEnum.IP, new Supplier() {
            @Override
            public Object get() {
                if (!isPassPrivacyPolicy()) {
                    return "";
                }
                return NetworkUtils.getIpAddress(true);
            }
        });
        // Below API 21 (LOLLIPOP), DNS, SubnetMask and GateWay get no supplier, so their getters
        // return null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            addWork(NetworkEnum.DNS, new Supplier() {
                @Override
                public Object get() {
                    if (!isPassPrivacyPolicy()) {
                        return "";
                    }
                    return NetworkUtils.list2String(NetworkUtils.getDNS(application));
                }
            });
            addWork(NetworkEnum.SubnetMask, new Supplier() {
                @Override
                public Object get() {
                    if (!isPassPrivacyPolicy()) {
                        return "";
                    }
                    return NetworkUtils.getSubnetMask(application);
                }
            });
            addWork(NetworkEnum.GateWay, new Supplier() {
                @Override
                public Object get() {
                    if (!isPassPrivacyPolicy()) {
                        return "";
                    }
                    return NetworkUtils.list2String(NetworkUtils.getGateway(application));
                }
            });
        }
        addWork(NetworkEnum.NetType, new Supplier() {
            @Override
            public Object get() {
                // NetType is the one supplier not behind the privacy check.
                return NetworkUtils.getCurrentNetType(application);
            }
        });
        addWork(NetworkEnum.SSID, new Supplier<String>() {
            @Override
            public String get() {
                if (!isPassPrivacyPolicy()) {
                    return "";
                }
                return NetworkUtils.getSSID(application);
            }
        });
        addWork(NetworkEnum.BSSID, new Supplier() {
            @Override
            public Object get() {
                if (!isPassPrivacyPolicy()) {
                    return "";
                }
                return NetworkUtils.getBSSID(application);
            }
        });
        addWork(NetworkEnum.RSSI, new Supplier() {
            @Override
            public Object get() {
                if (!isPassPrivacyPolicy()) {
                    // Boxed int 0, which getRSSI unboxes; it is distinct from the -1 that getRSSI
                    // returns when there is no value.
                    return 0;
                }
                return NetworkUtils.getRssi(application);
            }
        });

        NetBroadcastReceiver.registerNetChangeListener(new NetBroadcastReceiver.NetworkChangeListener() {
            @Override
            public void onNetworkChange(String netWorkStates) {
                // Every key is cleared, so the next read of each recomputes regardless of age.
                resultMap.clear();
            }
        });
    }

    public static NetworkManager getInstance() {
        if (instance == null) {
            synchronized (NetworkManager.class) {
                if (instance == null) {
                    instance = new NetworkManager();
                }
            }
        }
        return instance;
    }

    public Object getAccuracyValue(NetworkEnum networkEnum) {
        // A null key, or one without a supplier, yields null and leaves the cache untouched.
        if (networkEnum == null) {
            return null;
        }
        final Supplier supplier = mTaskWorkMap.get(networkEnum);
        if (supplier == null) {
            return null;
        }
        final Object result = supplier.get();
        // The fresh value also replaces the cache entry and restarts its 20-second window.
        resultMap.put(networkEnum, Pair.<Long, Object>create(SystemClock.elapsedRealtime(), result));
        return result;
    }

    public Object getValue(NetworkEnum networkEnum) {
        Pair<Long, Object> cache = resultMap.get(networkEnum);
        // elapsedRealtime is monotonic, so wall-clock changes do not affect expiry. Stored at
        // 100000 ms, a read at 119999 is served from cache and one at 120000 recomputes; a cached
        // null is never served. networkEnum must be non-null, because ConcurrentHashMap.get
        // rejects null keys.
        if (cache != null && cache.second != null && cache.first + EXPIRE_DURATION > SystemClock.elapsedRealtime()) {
            return cache.second;
        }
        final Supplier supplier = mTaskWorkMap.get(networkEnum);
        if (supplier != null) {
            Object result = supplier.get();
            resultMap.put(networkEnum, Pair.<Long, Object>create(SystemClock.elapsedRealtime(), result));
            return result;
        }
        return null;
    }

    public String getIp() {
        return (String) getValue(NetworkEnum.IP);
    }

    public String getDNS() {
        return (String) getValue(NetworkEnum.DNS);
    }

    public String getSubnetMask() {
        return (String) getValue(NetworkEnum.SubnetMask);
    }

    public String getGateWay() {
        return (String) getValue(NetworkEnum.GateWay);
    }

    public String getNetType() {
        return (String) getValue(NetworkEnum.NetType);
    }

    public String getSSID() {
        return (String) getValue(NetworkEnum.SSID);
    }

    public String getBSSID() {
        return (String) getValue(NetworkEnum.BSSID);
    }

    public int getRSSI() {
        Object rssi = getValue(NetworkEnum.RSSI);
        if (rssi == null) {
            return -1;
        } else {
            // Unboxing assumes the RSSI supplier returned an Integer; null, which comes only from
            // a missing supplier or a null result, maps to -1.
            return (int) rssi;
        }
    }

    private void refreshCache(NetworkEnum networkEnum) {
        final Supplier supplier = mTaskWorkMap.get(networkEnum);
        if (supplier != null) {
            resultMap.put(networkEnum, Pair.<Long, Object>create(SystemClock.elapsedRealtime(), supplier.get()));
        }
    }

    private void addWork(NetworkEnum networkEnum, Supplier supplier) {
        mTaskWorkMap.put(networkEnum, supplier);
    }

    private boolean isPassPrivacyPolicy() {
        // With the privacy feature off every read is allowed; with it on, both consent and a
        // foreground app are required.
        if (!PrivacyService.isPrivacyEnable()) {
            return true;
        }
        if (!PrivacyService.isPrivacyAgreed()) {
            return false;
        }
        if (!AppStateUtil.isOnForeground()) {
            return false;
        }
        return true;
    }
}
