/*
 * Wraps SharedPreferences in static helpers over two kinds of store: the default preferences of
 * the Context given to init, and private named files looked up through that same Context on each
 * call. Every method except getSharedPreferences needs init to have run first; before that they
 * throw NullPointerException, and getSharedPreferences returns null. Most writes use apply, which
 * updates memory at once and writes to disk in the background. The Sync variants and both Set
 * writes use commit, which blocks until the disk write finishes. Getters return the supplied
 * default when the key is absent.
 */
package com.evsafen.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

public class SharedPreferenceUtil {
    /**
     * Public key names for other code; this class itself never reads or writes them.
     */
    public static final String KEY_JS_BUNDLE_LOAD_WAY_DATA = "key_js_bundle_load_way_data";
    public static final String KEY_RN_LOG = "key_rn_log";

    /**
     * Default store, null until init runs.
     */
    private static SharedPreferences preferences;

    /**
     * Held in a static field for the life of the process, so whatever context init receives stays
     * reachable.
     */
    private static Context mContext;

    public static SharedPreferences getSharedPreferences() {
        return preferences;
    }

    /**
     * Calling init again replaces both fields, and every later call uses the new context.
     */
    public static void init(Context context) {
        mContext = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * apply returns before the disk write ends, so the process dying right afterwards can lose the
     * value.
     */
    public static void putPreferences(String name, String key, String value) {
        getPreferencesByName(name).edit().putString(key, value).apply();
    }

    /**
     * 立即存储数据到磁盘
     */
    public static void putPreferencesSync(String name, String key, String value) {
        // commit blocks the calling thread until the write completes. Its boolean result is not
        // passed back to the caller.
        getPreferencesByName(name).edit().putString(key, value).commit();
    }

    public static void removePreferences(String name, String key) {
        getPreferencesByName(name).edit().remove(key).apply();
    }

    public static void putPreferences(String name, String key, int value) {
        getPreferencesByName(name).edit().putInt(key, value).apply();
    }

    public static void putPreferences(String name, String key, long value) {
        getPreferencesByName(name).edit().putLong(key, value).apply();
    }

    public static void putPreferences(String name, String key, float value) {
        getPreferencesByName(name).edit().putFloat(key, value).apply();
    }

    /**
     * If the key holds a value of another type, the platform getter throws ClassCastException
     * instead of returning the default. For example, a key stored by the String put throws here.
     */
    public static boolean getPreferences(String name, String key, boolean defaultValue) {
        SharedPreferences pres = getPreferencesByName(name);
        return pres.getBoolean(key, defaultValue);
    }


    public static int getPreferences(String name, String key, int defaultValue) {
        SharedPreferences pres = getPreferencesByName(name);
        return pres.getInt(key, defaultValue);
    }

    public static String getPreferences(String name, String key, String defaultValue) {
        SharedPreferences pres = getPreferencesByName(name);
        return pres.getString(key, defaultValue);
    }

    public static long getPreferences(String name, String key, long defaultValue) {
        SharedPreferences pres = getPreferencesByName(name);
        return pres.getLong(key, defaultValue);
    }

    public static float getPreferences(String name, String key, float defaultValue) {
        SharedPreferences pres = getPreferencesByName(name);
        return pres.getFloat(key, defaultValue);
    }

    public static void putPreferences(String name, String key, Set<String> value) {
        SharedPreferences preferences = getPreferencesByName(name);
        // Unlike the other named-file writes, this one commits synchronously.
        preferences.edit().putStringSet(key, value).commit();
    }

    /**
     * Returns the passed set itself when the key is absent.
     */
    public static Set<String> getPreferences(String name, String key, Set<String> value) {
        SharedPreferences preferences = getPreferencesByName(name);
        return preferences.getStringSet(key, value);
    }

    /**
     * Opens the named file in MODE_PRIVATE; the platform caches one instance per name, so repeated
     * lookups stay cheap.
     */
    public static SharedPreferences getPreferencesByName(String name) {
        return mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }



    /**
     * The unnamed variants below all use the default store.
     */
    public static void putPreferences(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * 立即存储数据到磁盘
     */
    public static void putPreferencesSync(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public static void removePreferences(String key) {
        preferences.edit().remove(key).apply();
    }

    public static void putPreferences(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void putPreferences(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static void putPreferences(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public static void putPreferences(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public static boolean getPreferences(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static int getPreferences(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public static String getPreferences(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static long getPreferences(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public static float getPreferences(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    /**
     * Commits synchronously, like the named Set write.
     */
    public static void putPreferences(String key, Set<String> value) {
        preferences.edit().putStringSet(key, value).commit();
    }

    public static Set<String> getPreferences(String key, Set<String> value) {
        return preferences.getStringSet(key, value);
    }


}
