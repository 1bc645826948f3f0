/*
 * Keeps a process-wide string key/value environment and pushes every write to listeners.
 * setEnvironment adds only new keys, while overrideEnvironment replaces existing ones; both then
 * call notifyMapChanged, which runs the global listeners first and then those registered for the
 * written key. Listener lists are guarded by sLock. Pid, Vid and the dev/beta/product checks read
 * GlobalEnvInitHelper's static fields, so they reflect whatever its init has set.
 */
package com.evsafen;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 全局环境变量、不支持序列化。
 */
public class GlobalEnv {

    /**
     * These are compared with GlobalEnvInitHelper.sEnvironment; because an unset static int is 0,
     * isProduct() returns true until init assigns another value.
     */
    static final int PRODUCT = 0, BETA = 1, DEV = 2;

    static final Map<String, String> sEnvironmentMap = new HashMap<>();

    private static final Object sLock = new Object();
    private static List<EnvironmentListener> sEnvironmentListeners = new ArrayList<>();
    private static List<Pair<String, EnvironmentListener>> sKeyEnvironmentListeners = new ArrayList<>();

    /**
     * 获取Pid
     *
     * @return Pid
     */
    public static String getPid() {
        return GlobalEnvInitHelper.sPid;
    }


    /**
     * 获取Vid
     *
     * @return Vid
     */
    public static String getVid() {
        return GlobalEnvInitHelper.sVid;
    }


    /**
     * @return 是否为开发版本
     */
    public static boolean isDev() {
        return GlobalEnvInitHelper.sEnvironment == DEV;
    }

    /**
     * @return 是否为测试版本
     */
    public static boolean isBeta() {
        return GlobalEnvInitHelper.sEnvironment == BETA;
    }

    /**
     * @return 是否为正式版本
     */
    public static boolean isProduct() {
        return GlobalEnvInitHelper.sEnvironment == PRODUCT;
    }

    /**
     * 设置新的Environment，已存在时抛出异常
     */
    public static void setEnvironment(String key, String value) {
        // The check uses containsKey, so a key stored with a null value still counts as existing
        // and cannot be set again here.
        if (sEnvironmentMap.containsKey(key)) {
            throw new IllegalStateException("Cannot override an exist environment " + key);
        }
        sEnvironmentMap.put(key, value);
        notifyMapChanged(key, value);
    }

    /**
     * Replaces any value without the existence check, and still notifies listeners even if the
     * value is unchanged.
     */
    public static void overrideEnvironment(String key, String value) {
        sEnvironmentMap.put(key, value);
        notifyMapChanged(key, value);
    }

    public static String getEnvironment(String key) {
        return sEnvironmentMap.get(key);
    }

    public static String getEnvironment(String key, String defaultValue) {
        // Uses containsKey rather than a null check, so a key stored with null returns null, not
        // defaultValue.
        return sEnvironmentMap.containsKey(key)?sEnvironmentMap.get(key):defaultValue;
    }

    public static Map<String, String> getEnvironments() {
        // This is a read-only view over the live map, so later writes show through it.
        return Collections.unmodifiableMap(sEnvironmentMap);
    }

    public static void addEnvironmentListener(EnvironmentListener listener) {
        synchronized (sLock) {
            // Duplicates are skipped using equals, so a global listener is notified at most once
            // per change.
            if (!sEnvironmentListeners.contains(listener)) {
                sEnvironmentListeners.add(listener);
            }
        }
    }

    public static void removeEnvironmentListener(EnvironmentListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (sLock) {
            sEnvironmentListeners.remove(listener);

            Iterator<Pair<String, EnvironmentListener>> iterator = sKeyEnvironmentListeners.iterator();
            while (iterator.hasNext()) {
                Pair<String, EnvironmentListener> pair = iterator.next();
                // Key-scoped entries are matched by identity, and every key this listener was
                // registered under is dropped.
                if (listener == pair.second) {
                    iterator.remove();
                }
            }
        }
    }

    private static void notifyMapChanged(String key, String value) {
        synchronized (sLock) {
            // Iterates over copies so a listener may add or remove listeners during its callback
            // without a ConcurrentModificationException. sLock is reentrant, so doing this on the
            // same thread does not block.
            for (EnvironmentListener environmentListener : new ArrayList<>(sEnvironmentListeners)) {
                environmentListener.notifyMapChanged(key, value);
            }

            // Key listeners run after all global ones, and only for an exact key match.
            for (Pair<String, EnvironmentListener> pair : new ArrayList<>(sKeyEnvironmentListeners)) {
                if (pair.first.equals(key)) {
                    pair.second.notifyMapChanged(key, value);
                }
            }
        }
    }

    public static void addEnvironmentListener(String key, EnvironmentListener listener, boolean notifyCurrent) {
        if (TextUtils.isEmpty(key)) {
            throw new RuntimeException("key is null");
        }

        if (listener == null) {
            throw new RuntimeException("listener is null");
        }


        synchronized (sLock) {
            // There is no duplicate check here, so adding the same key and listener twice gives
            // two callbacks per change.
            sKeyEnvironmentListeners.add(new Pair<>(key, listener));

            // With notifyCurrent, a key already present (even one holding null) is replayed to the
            // new listener at once, still under sLock.
            if (notifyCurrent && sEnvironmentMap.containsKey(key)) {
                listener.notifyMapChanged(key, getEnvironment(key));
            }
        }
    }

    public static interface EnvironmentListener {
        void notifyMapChanged(String key, String value);
    }
}
