/*
 * Keeps app-wide string settings that native code and React Native screens share. Values are
 * stored encrypted in a private SharedPreferences file and cached decrypted in memory. set and
 * delete update both stores, then send the full decrypted map to every live React context as a
 * SharedDataChanged event, and then call the native watchers subscribed to the changed key. One
 * read-write lock guards the cache and the watcher tables. Watchers are found by the integer ids
 * that watchKey and watchKeys hand out.
 */
package com.obdetro.react.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obdetro.react.init.ReactHostManager;
import com.evsafen.sdk.encryption.EncryptionHelper;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 原生共享数据管理，统一使用此方法管理数据
 */
public class Settings {

    private static final String TAG = "settings_preferences";
    /**
     * Volatile so that the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile Settings settings;

    //监听器key，每次监听该值加1
    private int mCallbackKey = 0;

    //内存中的数据存储; get() fills it under the read lock, so it is synchronized itself
    private Map<String, String> mMap = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Holds the encrypted values under their plain keys.
     */
    private SharedPreferences mSp;

    //监听回调集合
    private SparseArray<Watcher> mCallbacks;
    //监听的key集合，在数据更新时只通知订阅了该key的监听器
    private Map<String, Set<Integer>> mCallbackMap;

    private EncryptionHelper encryptionHelper;

    //读写锁，内存中的数据存储使用读写锁，避免无效等待
    private final Lock readLock;
    private final Lock writeLock;

    public interface Watcher {
        void onChange(String oldValue, String newValue);
    }

    private Settings() {
        // ApplicationUtil must already hold a context when getInstance is first called.
        mSp = ApplicationUtil.getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        mCallbacks = new SparseArray<>();
        mCallbackMap = new HashMap<>();
        ReadWriteLock lock = new ReentrantReadWriteLock();
        readLock = lock.readLock();
        writeLock = lock.writeLock();
        encryptionHelper = EncryptionHelper.getInstance(ApplicationUtil.getContext());
    }

    public static Settings getInstance() {
        if (settings != null) {
            return settings;
        }
        synchronized (Settings.class) {
            if (settings != null) {
                return settings;
            }
            settings = new Settings();
        }
        return settings;
    }

    /**
     * 修改某个数据
     *
     * @param key   数据的key
     * @param value 数据的val
     */
    public void set(String key, String value) {
        writeLock.lock();
        try {
            String oldVal = mMap.put(key, value);
            // A key not read or set yet in this process has the value stored in an earlier run.
            if (oldVal == null && mSp.contains(key)) {
                oldVal = encryptionHelper.decryptWithLock(mSp.getString(key, null));
            }
            //本地存储使用加密数据
            String encVal = encryptionHelper.encryptWithLock(value);
            // apply updates the preferences in memory at once and writes the file later, so getAll
            // in the broadcast below already sees the new value.
            mSp.edit().putString(key, encVal).apply();
            // getAll takes the read lock while this thread holds the write lock, which
            // ReentrantReadWriteLock allows.
            notifyAllRNEnv();
            // Watchers run on the calling thread while the write lock is held, so reads and writes
            // from other threads wait until the watchers return.
            notifyNative(key, oldVal, value);
        } finally {
            // In a finally block, so an exception from encryption or a callback does not leave the
            // lock held.
            writeLock.unlock();
        }
    }

    /**
     * 删除一个数据
     *
     * @param key 数据的key
     */
    public void delete(String key) {
        writeLock.lock();
        try {
            mMap.remove(key);
            // Read before removal so the watchers can be given the value being deleted.
            String encVal = mSp.getString(key, null);
            mSp.edit().remove(key).apply();
            notifyAllRNEnv();
            // As in set, the watcher receives the plain old value.
            notifyNative(key, encryptionHelper.decryptWithLock(encVal), null);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * get指定值
     *
     * @param key 数据的key
     * @return 数据的值
     */
    public String get(String key) {
        readLock.lock();
        try {
            String value = mMap.get(key);
            // A cache hit skips both the preferences read and the decryption.
            if (value != null) {
                return value;
            }
            String val = mSp.getString(key, null);
            //内存存储使用非加密数据
            val = encryptionHelper.decryptWithLock(val);
            // If the key is absent and decryption yields null, the cached null looks like a miss,
            // so each later get for that key reads the preferences again.
            mMap.put(key, val);
            return val;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * 获取所有数据
     * 这里目前采用直接从sp中读取所有的数据的方式
     */
    public Map<String, String> getAll() {
        readLock.lock();
        try {
            // Reads the preferences, not the cache. The casts below rely on every stored value
            // being a String, which is what the putString calls in this class write.
            Map<String, ?> all = mSp.getAll();
            if (all == null) {
                return new HashMap<>();
            }
            Map<String, String> map = new HashMap<>();
            for (Map.Entry entry : all.entrySet()) {
                map.put((String) entry.getKey(), encryptionHelper.decryptWithLock((String) entry.getValue()));
            }
            return map;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * 添加数据浏览监听器
     *
     * @param key      监听的key
     * @param callback 回调
     * @return 监听器的key
     */
    public int watchKey(String key, Watcher callback) {
        writeLock.lock();
        // Ids start at 0 and only grow, so they never clash with the -1 that watchKeys returns for
        // a null list.
        int k = mCallbackKey++;
        mCallbacks.put(k, callback);
        // A key keeps every watcher id put on it.
        watchers(key).add(k);
        writeLock.unlock();
        return k;
    }

    /**
     * 添加数据变化回调
     * @param keys  监听的key集合
     * @param callback 回调
     * @return 监听器的key
     */
    public int watchKeys(List<String> keys, Watcher callback) {
        // A null list registers nothing and returns -1; an empty list still stores the callback
        // but ties it to no key.
        if (keys == null) {
            return -1;
        }
        writeLock.lock();
        int k = mCallbackKey++;
        mCallbacks.put(k, callback);
        for (String key : keys) {
            watchers(key).add(k);
        }
        writeLock.unlock();
        return k;
    }

    /**
     * 清除指定key的监听器
     *
     * @param key 监听器的key
     */
    public void clearWatch(int key) {
        writeLock.lock();
        // Only the callback is dropped. Its id stays in the per-key sets, and notifyNative skips
        // ids that have no callback.
        mCallbacks.remove(key);
        writeLock.unlock();
    }

    private Set<Integer> watchers(String key) {
        Set<Integer> ids = mCallbackMap.get(key);
        if (ids == null) {
            // Insertion order is kept, so notifyNative calls a key's watchers in the order they
            // subscribed.
            ids = new LinkedHashSet<>();
            mCallbackMap.put(key, ids);
        }
        return ids;
    }

    //通知原生环境数据变化，在 set delete的时候才会调用到
    private void notifyNative(String key, String oldVal, String newVal) {
        // Called by set and delete with the write lock held.
        Set<Integer> ids = mCallbackMap.get(key);
        if (ids == null) {
            return;
        }
        for (Integer n : ids) {
            Watcher w = mCallbacks.get(n);
            if (w != null) {
                w.onChange(oldVal, newVal);
            }
        }
    }

    //所有注册的ReactContext中通知global事件：SharedDataChanged
    private void notifyAllRNEnv() {
        // The whole map is sent on each change, not only the changed key.
        Map<String, String> map = getAll();
        List<ReactInstanceManager> rs = ReactHostManager.getInstance().getReactInstanceManagerList();
        for (ReactInstanceManager r : rs) {
            ReactContext context = r.getCurrentReactContext();
            // A manager whose context isn't created yet gets no event.
            if (context == null) {
                continue;
            }
            WritableMap map1 = Arguments.createMap();
            for (Map.Entry entry : map.entrySet()) {
                map1.putString((String) entry.getKey(), (String) entry.getValue());
            }
            DeviceEventManagerModule.RCTDeviceEventEmitter event = context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
            if (event == null) {
                continue;
            }
            event.emit("SharedDataChanged", map1);
        }

    }
}
