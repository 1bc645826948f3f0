/*
 * Fetches a project's debug config over HTTP with OkHttp and parses it into a ConfigModel, and
 * keeps the results in SharedPreferences. loadConfig enqueues the request. Its callback either
 * parses and stores the answer, or goes to fallBack. fallBack may parse the kept copy instead, and
 * either way the result reaches the listeners through notifyListeners. parse also merges in the
 * custom build types that saveCustomConfig stored for that project. init must run before any other
 * method, because it sets mSp, which every load and save uses.
 */
package com.obdetro.debugbutton.config;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.obdetro.debugbutton.DebugButton;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads each project's online debug config from the config server and keeps the last copy it
 * got, the custom build types made on the config screen and the build type chosen per project.
 * <p>
 * The server answers a GET of {@link #CONFIG_URL} with
 * {@code {"buildTypes":{"dev":{"name":"value",...},...},"extraValues":{"name":["value",...]}}}.
 * {@link DebugButton#LOAD_INSTANTLY} falls back to the kept copy when the server can't be
 * reached; {@link DebugButton#LOAD_STRICTLY} takes only the server's answer.
 */
public class ConfigManager {
    /**
     * The single %s is filled with the project id by String.format in loadConfig.
     */
    public static final String CONFIG_URL = "https://debug-config.example/debugbutton/%s.json";
    private static final String SP_NAME = "debug_button_config";
    /**
     * KEY_ONLINE and KEY_CUSTOM are prefixes joined to the project id, so each project gets its
     * own entries; for project "p1" the kept server answer sits under "online_p1".
     */
    private static final String KEY_ONLINE = "online_";
    private static final String KEY_CUSTOM = "custom_";
    /**
     * Unlike the prefixes, this key holds one JSON object mapping every project id to its chosen
     * build type.
     */
    private static final String KEY_BUILD_TYPE = "current_build_type";

    private static final ConfigManager sInstance = new ConfigManager();

    /**
     * Synchronized because the network callback writes this map on OkHttp's thread while the
     * screens read it elsewhere.
     */
    private final Map<String, ConfigModel> mConfigData = Collections.synchronizedMap(new HashMap<String, ConfigModel>());
    private final Map<String, String> mCurrentBuildTypeMap = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Null until init runs.
     */
    private SharedPreferences mSp;

    public static ConfigManager getInstance() {
        return sInstance;
    }

    private ConfigManager() {
    }

    /**
     * Reads the build types chosen earlier.
     */
    public void init(Application application) {
        mSp = application.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        try {
            // The stored value is a JSON object from project id to build type; when nothing is
            // stored, "{}" yields an empty loop.
            JSONObject types = new JSONObject(mSp.getString(KEY_BUILD_TYPE, "{}"));
            for (Iterator<String> it = types.keys(); it.hasNext(); ) {
                String projectID = it.next();
                mCurrentBuildTypeMap.put(projectID, types.getString(projectID));
            }
        } catch (JSONException e) {
            // A stored value that fails to parse is removed, so later starts do not fail on it
            // again.
            mSp.edit().remove(KEY_BUILD_TYPE).apply();
        }
    }

    /**
     * The loaded configs by project id.
     */
    public Map<String, ConfigModel> getConfigData() {
        // Returns the shared map itself, so callers see later loads and any change they make is
        // seen here.
        return mConfigData;
    }

    /**
     * The chosen build type by project id; {@link #saveCurrentBuildType} stores it.
     */
    public Map<String, String> getCurrentBuildTypeMap() {
        // Also the live map; callers put the chosen type here, then call saveCurrentBuildType to
        // persist it.
        return mCurrentBuildTypeMap;
    }

    /**
     * Fetches the project's config and tells every listener that is not null how it went.
     */
    public void loadConfig(final String projectID, final int loadMode, final ConfigLoadingListener[] listeners) {
        Request request = new Request.Builder().url(String.format(CONFIG_URL, projectID)).get().build();
        // enqueue runs both callbacks on OkHttp's worker thread, which is why the listeners can be
        // called off the main thread.
        OkHttpClientProvider.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A connection failure goes to fallBack, which may still report success from the
                // kept copy.
                fallBack(projectID, loadMode, listeners, "连接配置服务器失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read into a string before close, because closing releases the body's
                // stream; the status code stays readable afterwards.
                String body = response.body().string();
                response.close();
                // A non-2xx status is handled like a connection failure, with the code in the
                // message.
                if (!response.isSuccessful()) {
                    fallBack(projectID, loadMode, listeners, "配置服务器返回 " + response.code());
                    return;
                }
                try {
                    // If the server's JSON does not parse, nothing is stored or kept and there is
                    // no fallback, even in instant mode.
                    mConfigData.put(projectID, parse(projectID, body));
                } catch (JSONException e) {
                    notifyListeners(listeners, "配置格式错误: " + e.getMessage());
                    return;
                }
                // Kept only after it parsed, so fallBack later reads an answer that was valid when
                // stored.
                mSp.edit().putString(KEY_ONLINE + projectID, body).apply();
                notifyListeners(listeners, null);
            }
        });
    }

    private void fallBack(String projectID, int loadMode, ConfigLoadingListener[] listeners, String msg) {
        String kept = mSp.getString(KEY_ONLINE + projectID, null);
        // With LOAD_STRICTLY, or with no kept copy, msg is left as is and every listener gets
        // onFailure.
        if (loadMode == DebugButton.LOAD_INSTANTLY && kept != null) {
            try {
                // The kept copy is merged with the project's current custom types, since parse
                // reads them afresh.
                mConfigData.put(projectID, parse(projectID, kept));
                // A null message is what tells notifyListeners to report success.
                msg = null;
            } catch (JSONException e) {
                // A kept copy that fails to parse adds its error after the network error, for
                // example "...code 500, <parse error>".
                msg = msg + ", " + e.getMessage();
            }
        }
        notifyListeners(listeners, msg);
    }

    private static void notifyListeners(ConfigLoadingListener[] listeners, String failure) {
        // The array itself must not be null, because the for-each would throw; only its null
        // entries are skipped.
        for (ConfigLoadingListener listener : listeners) {
            if (listener == null) {
                continue;
            }
            if (failure == null) {
                listener.onSuccess();
            } else {
                listener.onFailure(failure);
            }
        }
    }

    /**
     * The server's config with the project's custom build types after the built-in ones.
     */
    private ConfigModel parse(String projectID, String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        ConfigModel model = new ConfigModel();
        model.mProjectID = projectID;
        // getJSONObject throws when "buildTypes" is absent, so every config needs it;
        // "extraValues" below is optional.
        JSONObject buildTypes = root.getJSONObject("buildTypes");
        for (Iterator<String> it = buildTypes.keys(); it.hasNext(); ) {
            String type = it.next();
            Map<String, String> values = toMap(buildTypes.getJSONObject(type));
            model.mBuildInType.add(type);
            model.mBuildTypeNameAndValues.put(type, values);
            // Value names are merged in first-seen order; with
            // {"dev":{"host":..,"port":..},"prod":{"host":..}} mValueNames becomes [host, port].
            for (String name : values.keySet()) {
                if (!model.mValueNames.contains(name)) {
                    model.mValueNames.add(name);
                }
            }
        }
        JSONObject extraValues = root.optJSONObject("extraValues");
        if (extraValues != null) {
            for (Iterator<String> it = extraValues.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONArray array = extraValues.getJSONArray(name);
                List<String> values = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    values.add(array.getString(i));
                }
                model.mValueNameAndExtraValue.put(name, values);
            }
        }
        // Custom types come from SharedPreferences, not the server; "{}" stands in when none were
        // saved.
        JSONObject custom = new JSONObject(mSp.getString(KEY_CUSTOM + projectID, "{}"));
        for (Iterator<String> it = custom.keys(); it.hasNext(); ) {
            String type = it.next();
            // A custom type with the same name as a built-in type is skipped, so the server's
            // values win.
            if (!model.mBuildInType.contains(type)) {
                model.mBuildTypeNameAndValues.put(type, toMap(custom.getJSONObject(type)));
            }
        }
        return model;
    }

    private static Map<String, String> toMap(JSONObject object) throws JSONException {
        // A LinkedHashMap keeps the values in the order the JSON keys are iterated.
        Map<String, String> map = new LinkedHashMap<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            String name = it.next();
            map.put(name, object.getString(name));
        }
        return map;
    }

    /**
     * Stores the project's custom build types, the ones the server does not give.
     */
    public void saveCustomConfig(String projectID, ConfigModel model) {
        JSONObject custom = new JSONObject();
        try {
            for (Map.Entry<String, Map<String, String>> entry : model.mBuildTypeNameAndValues.entrySet()) {
                // Built-in types are left out, so only screen-made types are stored and parse adds
                // them back after the server's.
                if (!model.mBuildInType.contains(entry.getKey())) {
                    custom.put(entry.getKey(), new JSONObject(entry.getValue()));
                }
            }
        } catch (JSONException e) {
            // The JSON failure is rethrown unchecked, so callers need no try block.
            throw new IllegalArgumentException(e);
        }
        // Replaces the project's whole stored set of custom types; a type absent from the model is
        // dropped.
        mSp.edit().putString(KEY_CUSTOM + projectID, custom.toString()).apply();
    }

    /**
     * Stores the chosen build type of every project.
     */
    public void saveCurrentBuildType() {
        // Writes the whole map as one JSON object, the form init reads back.
        mSp.edit().putString(KEY_BUILD_TYPE, new JSONObject(mCurrentBuildTypeMap).toString()).apply();
    }
}
