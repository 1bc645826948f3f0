/*
 * Keeps per-project developer settings for a React Native host as a key-to-value map, stored as
 * JSON in one shared preferences file with one entry per project id. A static list caches one
 * instance per project id. get and getSettingsList fill that list from the stored entries, and
 * remove deletes from both the list and the file. Every setter compares against the current
 * effective value, puts the new value in the map, saves the whole map, then notifies the listeners
 * registered on that instance. Getters return the stored value when the key is present and
 * otherwise ask the paired default settings object. Log filters are held as one pipe-delimited
 * string of the enabled tag names.
 */
package com.obdetro.react.devsupport;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obdetro.react.devsupport.log.LogSettings;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.utils.ObjectMapperProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves both the developer settings contract and LogSettings from a single map, so log toggles
 * and dev-server values share storage and change notification.
 */
public class RNXDevSettingImpl implements RNXDeveloperSettings, LogSettings {

    private static final String TAG = "RNXDevSettingImpl";
    private static final String SP_NAME = "rnx_developer_settings";
    private final Context mContext;
    private final String mProjectId;
    /**
     * Holds only keys that were set or loaded; an absent key means the default applies. Values are
     * Boolean or String as written by the set overloads, and the get overloads cast them back, so
     * a value of the other type under a key throws ClassCastException.
     */
    private final Map<String, Object> mData;
    /**
     * Source of every fallback value; this class only reads from it.
     */
    private final RNXDeveloperSettings mDefaultSettings;
    /**
     * Copy-on-write, so a listener can add or remove listeners inside onChange without disturbing
     * the loop in change.
     */
    private final List<SettingsChangeListener> mSettingsChangeListeners;

    /* Constants */
    public static final String NATIVE_TAG = "NATIVE";
    public static final String REACT_NATIVE_JS_TAG = "ReactNativeJS";
    public static final String NATIVE_TO_JS_TAG = "NATIVE->JS";
    public static final String JS_TO_NATIVE_TAG = "JS->NATIVE";
    public static final String TIMER_TAG = "TIMER";
    public static final String TIMER_TIMING_TAG = "Timing";
    public static final String TIMER_JSCALL_TAG = "JSCall";
    public static final String TIMER_JSTIMERSEXECUTION_TAG = "JSTimersExecution";
    public static final String PERFORMANCE_TAG = "PERFORMANCE_LOG";

    /**
     * 所有属性字段
     */
    public static final String KEY_PLATFORM_FROM_SERVER = "PlatformFromServer";
    public static final String KEY_ENV = "Env";
    public static final String KEY_HOST = "Host";
    public static final String KEY_PORT = "Port";
    public static final String KEY_BETA_BRANCH = "BetaBranch";
    public static final String KEY_HOT_MODULE_REPLACEMENT = "HotModuleReplacementEnabled";
    public static final String KEY_ELEMENT_INSPECTOR = "ElementInspectorEnabled";
    public static final String KEY_FPS_DEBUG = "FpsDebugEnabled";
    public static final String KEY_ANIMATION_FPS_DEBUG = "AnimationFpsDebugEnabled";
    public static final String KEY_JS_DEV_MODE = "JSDevModeEnabled";
    public static final String KEY_JS_MINIFY = "JSMinifyEnabled";
    public static final String KEY_DEBUG_SERVER_HOST = "DebugServerHost";
    public static final String KEY_NUCLIDE_JS_DEBUG = "NuclideJSDebugEnabled";
    public static final String KEY_REMOTE_JS_DEBUG = "RemoteJSDebugEnabled";
    public static final String KEY_START_SAMPLING_PROFILER_ON_INIT = "StartSamplingProfilerOnInit";
    public static final String KEY_PRINT_LOG = "PrintLog";
    public static final String KEY_LOG_FILTER = "LogFilter";
    /* --------------------------------------------------------------------------- */

    // 列表的增删会同步写入 sp, syncAdd/syncRemove 只修改列表本身.
    private static SettingsList sSettingsList = new SettingsList();

    /**
     * Inserts that take an index or a collection, set, removeAll and retainAll all throw, so the
     * list can only grow through add or syncAdd.
     */
    private static class SettingsList extends CopyOnWriteArrayList<RNXDevSettingImpl> {

        /**
         * Used by getSettingsList for entries read from preferences, which are already stored and
         * need no write-back.
         */
        private boolean syncAdd(RNXDevSettingImpl element) {
            return super.add(element);
        }

        private RNXDevSettingImpl syncRemove(int index) {
            return super.remove(index);
        }

        @Override
        public boolean add(RNXDevSettingImpl element) {
            // Stores the element's current map under its project id before caching it, so a new
            // project is written to the file even if nothing is ever set; apply writes
            // asynchronously.
            SharedPreferences sp = getSp(element.mContext);
            sp.edit()
                    .putString(element.getProjectId(), mapToString(element.mData))
                    .apply();
            return super.add(element);
        }

        // 支持按 projectId 删除, 并同步移除 sp 中的数据
        @Override
        public boolean remove(Object o) {
            // A String argument is taken as a project id and resolved to the cached instance; an
            // id with no cached instance returns false without touching preferences.
            if (o instanceof String) {
                String id = (String) o;
                o = null;
                for (RNXDevSettingImpl impl : this) {
                    if (id.equals(impl.getProjectId())) {
                        o = impl;
                        break;
                    }
                }
                if (o == null) {
                    return false;
                }
            }
            if (!(o instanceof RNXDevSettingImpl)) {
                return false;
            }
            RNXDevSettingImpl element = (RNXDevSettingImpl) o;
            SharedPreferences sp = getSp(element.mContext);
            // Only this overload deletes the stored entry.
            sp.edit().remove(element.getProjectId()).apply();
            return super.remove(element);
        }

        /**
         * Changes only the in-memory list; the stored entry stays, so the list is shorter than the
         * file and the next getSettingsList call rebuilds the instance.
         */
        @Override
        public RNXDevSettingImpl remove(int index) {
            return super.remove(index);
        }

        /**
         * Leaves preferences untouched, so the next getSettingsList call reloads every stored
         * project.
         */
        @Override
        public void clear() {
            super.clear();
        }

        @Override
        public boolean addAll(Collection<? extends RNXDevSettingImpl> c) {
            throw new UnsupportedOperationException("SettingsList 未实现");
        }

        @Override
        public boolean addAll(int index, Collection<? extends RNXDevSettingImpl> c) {
            throw new UnsupportedOperationException("SettingsList 未实现");
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            throw new UnsupportedOperationException("SettingsList 未实现");
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            throw new UnsupportedOperationException("SettingsList 未实现");
        }

        @Override
        public RNXDevSettingImpl set(int index, RNXDevSettingImpl element) {
            throw new UnsupportedOperationException("SettingsList 未实现");
        }

        @Override
        public void add(int index, RNXDevSettingImpl element) {
            throw new UnsupportedOperationException("SettingsList 未实现");
        }
    }

    private RNXDevSettingImpl(Context context, String projectId, Map<String, Object> data, RNXDeveloperSettings defaultSettings) {
        mContext = context;
        mProjectId = projectId;
        mData = data;
        mDefaultSettings = defaultSettings;
        mSettingsChangeListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * A present key always wins over the default, even when the stored value equals it.
     */
    private boolean get(String key, boolean defaultVal) {
        Object value = mData.get(key);
        return value != null ? (boolean) value : defaultVal;
    }

    private String get(String key, String defaultVal) {
        Object value = mData.get(key);
        return value != null ? (String) value : defaultVal;
    }

    /**
     * Because oldValue comes from the getter, setting a value equal to the current default returns
     * early and leaves the key absent, so the setting keeps following the default.
     */
    private void set(String key, boolean oldValue, boolean newValue) {
        if (oldValue == newValue) {
            return;
        }
        change(key, oldValue, newValue);
    }

    private void set(String key, String oldValue, String newValue) {
        // A null old value never returns early, so a String key that was never set is written and
        // notified even when the new value is also null.
        if (oldValue != null && oldValue.equals(newValue)) {
            return;
        }
        change(key, oldValue, newValue);
    }

    /**
     * The map is updated and saved before listeners run, so a listener that reads this instance
     * sees the new value. Listeners run on the caller's thread.
     */
    private void change(String key, Object oldValue, Object newValue) {
        mData.put(key, newValue);
        save(this);
        for (SettingsChangeListener listener : mSettingsChangeListeners) {
            listener.onChange(key, oldValue, newValue);
        }
    }

    public String getProjectId() {
        return mProjectId;
    }

    @Override
    public void setPlatformFromServer(boolean enable) {
        boolean oldValue = isPlatformFromServer();
        set(KEY_PLATFORM_FROM_SERVER, oldValue, enable);
    }

    @Override
    public boolean isPlatformFromServer() {
        return get(KEY_PLATFORM_FROM_SERVER, mDefaultSettings.isPlatformFromServer());
    }

    @Override
    public void setEnv(InitEnvironment env) {
        // Stored by enum name; getEnv converts it back with valueOf.
        String oldEnv = getEnv().name();
        set(KEY_ENV, oldEnv, env.name());
    }

    @Override
    public InitEnvironment getEnv() {
        // valueOf throws IllegalArgumentException when the stored name matches no InitEnvironment
        // constant.
        return InitEnvironment.valueOf(get(KEY_ENV, mDefaultSettings.getEnv().name()));
    }

    @Override
    public void setHost(String host) {
        String oldHost = getHost();
        set(KEY_HOST, oldHost, host);
    }

    @Override
    public String getHost() {
        return get(KEY_HOST, mDefaultSettings.getHost());
    }

    @Override
    public void setPort(String port) {
        String oldPort = getPort();
        set(KEY_PORT, oldPort, port);
    }

    @Override
    public String getPort() {
        return get(KEY_PORT, mDefaultSettings.getPort());
    }

    @Override
    public void setBetaBranch(String branch) {
        String oldBranch = getBetaBranch();
        set(KEY_BETA_BRANCH, oldBranch, branch);
    }

    @Override
    public String getBetaBranch() {
        return get(KEY_BETA_BRANCH, mDefaultSettings.getBetaBranch());
    }

    @Override
    public void setHotModuleReplacementEnabled(boolean enable) {
        boolean oldEnable = isHotModuleReplacementEnabled();
        set(KEY_HOT_MODULE_REPLACEMENT, oldEnable, enable);
    }

    @Override
    public boolean isHotModuleReplacementEnabled() {
        return get(KEY_HOT_MODULE_REPLACEMENT, mDefaultSettings.isHotModuleReplacementEnabled());
    }

    @Override
    public void setElementInspectorEnabled(boolean enable) {
        boolean oldEnable = isElementInspectorEnabled();
        set(KEY_ELEMENT_INSPECTOR, oldEnable, enable);
    }

    @Override
    public void setFpsDebugEnabled(boolean enable) {
        boolean oldEnable = isFpsDebugEnabled();
        set(KEY_FPS_DEBUG, oldEnable, enable);
    }

    @Override
    public void setAnimationFpsDebugEnabled(boolean enable) {
        boolean oldEnable = isAnimationFpsDebugEnabled();
        set(KEY_ANIMATION_FPS_DEBUG, oldEnable, enable);
    }

    @Override
    public void setJSDevModeEnabled(boolean enable) {
        boolean oldEnable = isJSDevModeEnabled();
        set(KEY_JS_DEV_MODE, oldEnable, enable);
    }

    @Override
    public void setJSMinifyEnabled(boolean enable) {
        boolean oldEnable = isJSMinifyEnabled();
        set(KEY_JS_MINIFY, oldEnable, enable);
    }


    @Override
    public void setNuclideJSDebugEnabled(boolean enable) {
        boolean oldEnable = isNuclideJSDebugEnabled();
        set(KEY_NUCLIDE_JS_DEBUG, oldEnable, enable);
    }

    @Override
    public void setStartSamplingProfilerOnInit(boolean enable) {
        boolean oldEnable = isStartSamplingProfilerOnInit();
        set(KEY_START_SAMPLING_PROFILER_ON_INIT, oldEnable, enable);
    }

    @Override
    public String getDebugServerHost() {
        // Joins the two settings, e.g. host "devbox" and port "8081" give "devbox:8081"; a null
        // part appears as the text null.
        String host = getHost();
        return host + ":" + getPort();
    }

    @Override
    public void setDebugServerHost(String serverHost) {
        // Needs exactly one colon: "devbox:8081" sets host devbox and port 8081, while "devbox" or
        // a value with several colons is logged and ignored.
        String[] s = serverHost.split(":");
        if (s == null || s.length != 2) {
            Log.e(TAG, "set debug server fail:" + serverHost);
            return;
        }
        // Host and port are set one after the other, so listeners may get two onChange calls, and
        // between them the pair holds the new host with the old port.
        setHost(s[0]);
        setPort(s[1]);
    }

    @Override
    public String getInspectorServerHost() {
        // The inspector is reached on the dev server that setDebugServerHost stores.
        return getDebugServerHost();
    }

    @Override
    public String getPackageName() {
        return mContext.getPackageName();
    }

    @Override
    public void addSettingsChangeListener(SettingsChangeListener listener) {
        mSettingsChangeListeners.add(listener);
    }

    @Override
    public void removeSettingsChangeListener(SettingsChangeListener listener) {
        mSettingsChangeListeners.remove(listener);
    }

    @Override
    public boolean isFpsDebugEnabled() {
        return get(KEY_FPS_DEBUG, mDefaultSettings.isFpsDebugEnabled());
    }

    @Override
    public boolean isAnimationFpsDebugEnabled() {
        return get(KEY_ANIMATION_FPS_DEBUG, mDefaultSettings.isAnimationFpsDebugEnabled());
    }

    @Override
    public boolean isJSDevModeEnabled() {
        return get(KEY_JS_DEV_MODE, mDefaultSettings.isJSDevModeEnabled());
    }

    @Override
    public boolean isJSMinifyEnabled() {
        return get(KEY_JS_MINIFY, mDefaultSettings.isJSMinifyEnabled());
    }

    @Override
    public boolean isElementInspectorEnabled() {
        return get(KEY_ELEMENT_INSPECTOR, mDefaultSettings.isElementInspectorEnabled());
    }

    @Override
    public boolean isNuclideJSDebugEnabled() {
        return get(KEY_NUCLIDE_JS_DEBUG, mDefaultSettings.isNuclideJSDebugEnabled());
    }

    @Override
    public boolean isRemoteJSDebugEnabled() {
        return get(KEY_REMOTE_JS_DEBUG, mDefaultSettings.isRemoteJSDebugEnabled());
    }

    @Override
    public void setRemoteJSDebugEnabled(boolean enable) {
        boolean oldEnable = isRemoteJSDebugEnabled();
        set(KEY_REMOTE_JS_DEBUG, oldEnable, enable);
    }

    @Override
    public boolean isStartSamplingProfilerOnInit() {
        return get(KEY_START_SAMPLING_PROFILER_ON_INIT, mDefaultSettings.isStartSamplingProfilerOnInit());
    }

    /**
     * One SharedPreferences object for all instances, created from the first context passed to
     * getSp.
     */
    private static volatile SharedPreferences sSp;

    // 优化多线程情况,
    // 仅初始化时 添加 DCL 锁即可
    private static SharedPreferences getSp(Context context) {
        if (sSp != null) {
            return sSp;
        }
        synchronized (RNXDevSettingImpl.class) {
            if (sSp != null) {
                return sSp;
            }
            // The volatile field and the second null check inside the lock make only one thread
            // create the object and let other threads see it once it is assigned.
            sSp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }
        return sSp;
    }

    private static Map<String, Object> stringToMap(String string) {
        // No stored entry or an empty string starts the project with an empty map, so every getter
        // returns its default.
        if (TextUtils.isEmpty(string)) {
            return new HashMap<>();
        }
        ObjectMapper objectMapper = ObjectMapperProvider.getObjectMapper();
        JavaType type = objectMapper.getTypeFactory().constructParametricType(LinkedHashMap.class, String.class, Object.class);
        try {
            // Gives an insertion-ordered map; Jackson reads JSON booleans as Boolean and strings
            // as String, which matches the casts in the get overloads.
            return objectMapper.readValue(string, type);
        } catch (IOException e) {
            // A parse failure is logged and treated like no data, so an unreadable entry falls
            // back to all defaults instead of throwing.
            Log.e(TAG, ErrorStackUtil.getCrashStack(e));
        }
        return new HashMap<>();
    }

    /**
     * Serializes the map to JSON; a null map or a serialization failure gives the empty object {}.
     */
    private static String mapToString(Map<String, Object> map) {
        if (map == null) {
            return "{}";
        }
        ObjectMapper objectMapper = ObjectMapperProvider.getObjectMapper();
        try {
            return objectMapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            Log.e(TAG, ErrorStackUtil.getCrashStack(e));
            return "{}";
        }
    }

    public static RNXDevSettingImpl get(Context context, String projectId) {
        // The stored string is used only when createOrCache does not find the project already
        // cached.
        String string = getSp(context).getString(projectId, null);
        return createOrCache(context, projectId, string, new DefaultRNXDevSetting());
    }

    /**
     * Goes through the list's String overload, so the cached instance and its stored entry are
     * removed together; an id that is not cached changes nothing.
     */
    public static void remove(Context context, String projectId) {
        getSettingsList(context).remove(projectId);
    }

    private static RNXDevSettingImpl createOrCache(Context context, String projectId, Object serializable, RNXDeveloperSettings defaultSettings) {
        // getSettingsList may load stored projects into the cache first, so the loop below can
        // find an id that was stored but not yet cached.
        List<RNXDevSettingImpl> settingsList = getSettingsList(context);
        RNXDevSettingImpl value = null;
        for (RNXDevSettingImpl impl : settingsList) {
            if (projectId.equals(impl.getProjectId())) {
                value = impl;
                break;
            }
        }
        if (value == null) {
            Map<String, Object> data;
            // Any non-String source, including null for a project never stored, starts from an
            // empty map.
            if (serializable instanceof String) {
                data = stringToMap((String) serializable);
            } else {
                data = stringToMap(null);
            }
            RNXDevSettingImpl impl = new RNXDevSettingImpl(context, projectId, data, defaultSettings);
            // The list's add writes the new map to preferences right away.
            settingsList.add(impl);
            value = impl;
        }
        return value;
    }

    public static List<RNXDevSettingImpl> getSettingsList(Context context) {
        Map<String, String> all = (Map<String, String>) getSp(context).getAll();
        if (all == null) {
            return sSettingsList;
        }
        // Equal counts are taken to mean every stored project is cached, and the scan is skipped.
        if (sSettingsList.size() == all.size()) {
            return sSettingsList;
        }
        Set<Map.Entry<String, String>> entries = all.entrySet();
        // Adds only stored ids missing from the list, comparing each entry with each cached
        // instance.
        for (Map.Entry<String, String> entry : entries) {
            boolean find = false;
            for (RNXDeveloperSettings settings : sSettingsList) {
                if (settings.getProjectId().equals(entry.getKey())) {
                    find = true;
                    break;
                }
            }
            if (!find) {
                sSettingsList.syncAdd(new RNXDevSettingImpl(
                        context, entry.getKey(), stringToMap(entry.getValue()), new DefaultRNXDevSetting()));
            }
        }
        return sSettingsList;
    }

    private static void save(RNXDevSettingImpl setting) {
        // Writes the whole map, not just the changed key; apply queues the disk write
        // asynchronously.
        getSp(setting.mContext).edit()
                .putString(setting.mProjectId, mapToString(setting.mData))
                .apply();
    }

    @Override
    public boolean isCanPrintLog() {
        return get(KEY_PRINT_LOG, mDefaultSettings.isCanPrintLog());
    }

    @Override
    public void setCanPrintLog(boolean b) {
        set(KEY_PRINT_LOG, isCanPrintLog(), b);
    }

    @Override
    public Map<String, Boolean> getLogFilterMap() {
        // The default map passes through logFilterToString first, so stored and default filters
        // are parsed the same way.
        return stringToLogFilter(get(KEY_LOG_FILTER, logFilterToString(mDefaultSettings.getLogFilterMap())));
    }

    /**
     * Keeps only tags mapped to true, sorted, each followed by a pipe, e.g. {NATIVE=true,
     * TIMER=false, JS->NATIVE=true} gives "|JS->NATIVE|NATIVE|". A map that is null, empty or all
     * false gives "".
     */
    private String logFilterToString(Map<String, Boolean> logFilterMap) {
        StringBuilder sb = new StringBuilder();
        if (logFilterMap == null || logFilterMap.size() == 0) {
            return sb.toString();
        }
        List<String> bans = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : logFilterMap.entrySet()) {
            // Unboxes the value, so a null value throws NullPointerException.
            if (entry.getValue()) {
                bans.add(entry.getKey());
            }
        }
        if (bans.isEmpty()) {
            return sb.toString();
        }
        // Sorting makes the string independent of map order, so equal filter sets give equal
        // strings in setLogFilterMap.
        Collections.sort(bans);
        for (String ban : bans) {
            sb.append("|").append(ban);
        }
        sb.append("|");
        return sb.toString();
    }

    private Map<String, Boolean> stringToLogFilter(String filterString) {
        Map<String, Boolean> map = new HashMap<>();
        // An empty string, or one too short to hold a tag between two pipes, gives an empty map.
        if (TextUtils.isEmpty(filterString) || filterString.length() < 2) {
            return map;
        }
        // Strips the outer pipes and then splits, e.g. "|NATIVE|TIMER|" becomes {NATIVE=true,
        // TIMER=true}. Tags set to false come back missing rather than false.
        filterString = filterString.substring(1, filterString.length() - 1);
        String[] split = filterString.split("\\|");
        if (split.length == 0) {
            return map;
        }
        for (String s : split) {
            map.put(s, true);
        }
        return map;
    }

    public boolean forceSaveToDisk() {
        SharedPreferences sp = getSp(mContext);
        // commit runs on the calling thread and returns whether the write succeeded, unlike the
        // apply calls used elsewhere.
        return sp.edit().commit();
    }

    @Override
    public void setLogFilterMap(Map<String, Boolean> map) {
        set(KEY_LOG_FILTER, logFilterToString(getLogFilterMap()), logFilterToString(map));
    }

    @Override
    public void addMenuItem(String title) {

    }
}
