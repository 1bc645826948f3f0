/*
 * Keeps an app-wide JSON configuration in memory and on disk, and refreshes it from a server. init
 * first loads a starting copy synchronously, choosing the saved server copy in the files directory
 * over the bundled asset. It then sends an asynchronous POST. A changed response is written to the
 * files copy, swapped into mConfig and mConfigJson, and announced to registered listeners. Typed
 * getters read only the in-memory object and fall back to the caller's default, so before any
 * successful load every typed getter returns its default.
 */
package com.evsafen.sdk.config;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.bean.BaseResModel;
import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.RequestRetryHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 配置中心：
 *
 * 本地存在两个配置文件：
 * 第一：assets/config_center.json
 * 应用内置的默认配置。
 *
 *
 * 第二：files/config_center.json
 * 这个配置文件是从网络请求的配置内容。初始化时先检查 context.getCacheDir() 文件夹里面是否有 config_center.json，
 * 存在则删除。接着检查 context.getFilesDir() 里面是否有 config_center.json，如果没有则加载 assets/config_center.json，
 * 如果存在则直接加载它。
 * 接着请求服务端配置，更新本地配置。如果有更新则全量替换，更新文件 files/config_center.json 和内存缓存，并且通知监听器。
 *
 *
 * 取值时从内存缓存读取，没有命中则返回调用方给出的默认值。
 * </pre>
 *
 */
public class ConfigCenter {
	private static final String TAG = "ConfigCenter";

	private static final String CONFIG_FILE_CHARSET = "UTF-8";

	/**
	 * Volatile, so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile ConfigCenter mInstance;

	private File mLocalConfigFile;

	private String mConfigUrl;

	/**
	 * Parsed config that every getter reads; stays null until a load parses successfully.
	 */
	private JSONObject mConfig;
	/**
	 * Text used to detect an unchanged server response: the raw file or asset text after a local
	 * load, config.toString() after a server update.
	 */
	private String mConfigJson;

	/**
	 * Set semantics, so registering the same listener twice keeps one entry; every access is
	 * guarded by listenersLock.
	 */
	private HashSet<ConfigChangeListener> mListeners = new HashSet<>();
	private final Object listenersLock = new Object();

	public interface ConfigChangeListener {
		void onConfigChange();
	}

	private ConfigCenter() {
	}

	/**
	 * Listeners run while listenersLock is held, on the thread that calls updateLocalConfig, which
	 * is the network callback thread; HashSet iteration order is unspecified.
	 */
	private void dispatchConfigChanged() {
		synchronized (listenersLock) {
			for (ConfigChangeListener listener : mListeners) {
				listener.onConfigChange();
			}
		}
	}

	public void registConfigChangeListener(ConfigChangeListener listener) {
		synchronized (listenersLock) {
			mListeners.add(listener);
		}
	}

	public void unRegistConfigChangeListener(ConfigChangeListener listener) {
		synchronized (listenersLock) {
			mListeners.remove(listener);
		}
	}

	public static ConfigCenter getInstance() {
		if (mInstance == null) {
			synchronized (ConfigCenter.class) {
				if (mInstance == null) {
					mInstance = new ConfigCenter();
				}
			}
		}
		return mInstance;
	}

	/**
	 * repeatRequestTime is handed unchanged to RequestRetryHandler. The local load completes
	 * before the request starts, so getters already see the asset or saved config when init
	 * returns, and the server copy replaces it later.
	 */
	public void init(Context appContext, long repeatRequestTime) {
		this.mConfigUrl = GlobalEnv.isProduct()
				? "https://config.prod.example/app/configs/getConfig"
				: "https://config.test.example/app/configs/getConfig";


		// 清除缓存，如果缓存存在
		File cacheConfigFile = new File(appContext.getCacheDir(), "config_center.json");
		// A leftover copy in the cache directory is deleted; only the files-directory copy is ever
		// read.
		if (cacheConfigFile.isFile()) {
			cacheConfigFile.delete();
		}
		this.mLocalConfigFile = new File(appContext.getFilesDir(), "config_center.json");
		//加载内置的默认配置
		if (!this.mLocalConfigFile.exists()) {
			loadAssetConfig(appContext, "config_center.json");
		}
		//加载本地保存的网络配置
		else {
			loadCacheConfig(appContext);
		}
		//更新网络配置
		requestServerConfig(appContext,repeatRequestTime);

	}

	/**
	 * 请求配置
	 */
	private void requestServerConfig(final Context appContext,long repeatRequestTime) {
		// A JSONException here is only logged, so the request still goes out with whichever fields
		// were set.
		JSONObject params = new JSONObject();
		try {
			params.put("pid", GlobalEnv.getPid());
			params.put("vid", GlobalEnv.getVid());
			params.put("gid", GidHelper.getInstance(appContext).getGid());
		} catch (JSONException e) {
			Log.d(TAG, "requestServerConfig param exception msg:" + e.getMessage());
		}
		OkHttpClient client = OkHttpClientProvider.getOkHttpClient();
		Request.Builder requestBuilder = new Request.Builder();
		MediaType jsonType = MediaType.parse("application/json");
		RequestBody requestBody = RequestBody.create(jsonType, params.toString());
		Request request = requestBuilder.url(mConfigUrl).post(requestBody).build();

		new RequestRetryHandler(client, request, repeatRequestTime, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.u(TAG, "requestServerConfig onFailure,msg:" + e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (!response.isSuccessful()) {
					Log.u(TAG, "requestServerConfig onResponse response.isSuccessful() false");
					return;
				}
				String json = response.body().source().readString(Charset.forName(CONFIG_FILE_CHARSET));

				ObjectMapper mapper = new ObjectMapper();
				BaseResModel<Map> responseModel = mapper.readValue(json, new TypeReference<BaseResModel<Map>>() {
				});

				// A null or empty data map leaves the current config and file untouched.
				if (responseModel.data == null || responseModel.data.isEmpty()) {
					Log.d(TAG, String.format("cant get config for app with pid:%s vid:%s ", GlobalEnv.getPid(),
							GlobalEnv.getVid()));
					return;
				}

				// The Jackson map is serialized again and parsed by org.json so it is compared and
				// stored in the same form mConfigJson holds after an update.
				String serverConfigJson = mapper.writeValueAsString(responseModel.data);
				JSONObject config;
				try {
					config = new JSONObject(serverConfigJson);
				} catch (JSONException e) {
					Log.u(TAG, "Cannot parse json: " + serverConfigJson);
					return;
				}
				// Textual comparison: after the first server update both sides come from
				// JSONObject.toString(), but against raw file or asset text any formatting
				// difference counts as a change and causes one rewrite.
				if (mConfigJson != null && mConfigJson.equals(config.toString())) {
					Log.d(TAG, "服务端配置和本地配置相同");
					return;
				}

				updateLocalConfig(appContext, config.toString());
			}
		}).start();

	}

	/**
	 * 更新本地配置文件和内存缓存，并通知监听器
	 */
	private void updateLocalConfig(Context appContext, String config) {
		// The file is written and flushed first; memory, listeners and the log record change only
		// if that succeeds, so an IOException keeps the previous in-memory config.
		File cur = mLocalConfigFile;
		BufferedSink sink = null;
		try {
			sink = Okio.buffer(Okio.sink(cur));
			sink.writeString(config, Charset.forName(CONFIG_FILE_CHARSET));
			sink.flush();
			Log.d(TAG, "配置写入成功:" + config);
			try {
				mConfig = new JSONObject(config);
				mConfigJson = config;
				dispatchConfigChanged();

				JSONObject msg = new JSONObject();
				msg.put("native_key","ConfigCenter");
				msg.put("native_value",mConfig);
				Log.u(msg);
			} catch (JSONException e) {
				Log.u(TAG, "updateLocalConfig 解析json报错,msg:" + e.getMessage());
			}
		} catch (IOException e) {
			Log.u(TAG, "updateLocalConfig 更新本地配置报错,msg:" + e.getMessage());
		} finally {
			FileUtil.closeQuietly(sink);
		}
	}

	/**
	 * 加载网络缓存配置
	 */
	private void loadCacheConfig(Context appContext) {
		try {
			// Okio.source throws FileNotFoundException if the file is gone after init's exists
			// check; mConfig then stays null and getters return defaults.
			loadLocalConfig(appContext, Okio.buffer(Okio.source(mLocalConfigFile)));
		} catch (FileNotFoundException e) {
			Log.u(TAG, "读取本地配置错误,msg:" + e.getMessage());
		}
	}

	/**
	 * 加载默认配置
	 */
	private void loadAssetConfig(Context appContext, String assetFileName) {
		try {
			loadLocalConfig(appContext, Okio.buffer(Okio.source(appContext.getAssets().open(assetFileName))));
		} catch (IOException e) {
			Log.u(TAG, "读取本地配置错误,msg:" + e.getMessage());
		}
	}

	/**
	 * Reads the whole source as UTF-8 and closes it in every case. If the text is not valid JSON,
	 * mConfigJson still holds it while mConfig keeps its previous value, which is null on the
	 * first load.
	 */
	private void loadLocalConfig(Context appContext, BufferedSource source)  {
		try {
			mConfigJson = source.readString(Charset.forName(CONFIG_FILE_CHARSET));
			try {
				mConfig = new JSONObject(mConfigJson);
			} catch (JSONException e) {
				Log.u(TAG, "解析本地配置错误,msg:" + e.getMessage());
			}
		} catch (IOException e) {
			Log.u(TAG, "读取本地配置错误,msg:" + e.getMessage());
		} finally {
			FileUtil.closeQuietly(source);
		}
	}

	/**
	 * Returns the in-memory object itself, or null before a successful load.
	 */
	public JSONObject getConfig() {
		return mConfig;
	}

	/**
	 * Same lookup as getJsonObjectConfig: null when the key is absent or its value is not an
	 * object.
	 */
	public JSONObject getModuleConfig(String moduleName) {
		return getValue(moduleName, JSONObject.class, null);
	}

	public String getStringConfig(String configName, String defaultValue) {
		return getValue(configName, String.class, defaultValue);
	}

	public boolean getBooleanConfig(String configName, boolean defaultValue) {
		return getValue(configName, Boolean.class, defaultValue);
	}

	public int getIntConfig(String configName, int defaultValue) {
		return getValue(configName, Integer.class, defaultValue);
	}

	public double getDoubleConfig(String configName, double defaultValue) {
		return getValue(configName, Double.class, defaultValue);
	}

	public long getLongConfig(String configName, long defaultValue) {
		return getValue(configName, Long.class, defaultValue);
	}

	public JSONObject getJsonObjectConfig(String configName) {
		return getValue(configName, JSONObject.class, null);
	}

	public JSONArray getJsonArrayConfig(String configName) {
		return getValue(configName, JSONArray.class, null);
	}

	/**
	 * 按类型读取配置项，支持 String，Integer，Boolean，Long，Double，JSONObject，JSONArray，
	 * 读取失败时返回默认值
	 *
	 * @param defVal     默认值
	 */
	@SuppressWarnings("unchecked")
	private <T> T getValue(String configName, Class<T> type, T defVal) {
		// Example: getIntConfig("qpUpdateTimeout", 30) with no such key makes getInt throw
		// JSONException, which is swallowed, so 30 comes back. An unsupported type throws
		// IllegalArgumentException, since only JSONException is caught.
		if (mConfig == null) {
			return defVal;
		}
		T retVal = defVal;
		try {
			if (type == String.class) {
				retVal = (T) mConfig.getString(configName);
			} else if (type == Integer.class || type == int.class) {
				retVal = (T) Integer.valueOf(mConfig.getInt(configName));
			} else if (type == Boolean.class || type == boolean.class) {
				retVal = (T) Boolean.valueOf(mConfig.getBoolean(configName));
			} else if (type == Long.class || type == long.class) {
				retVal = (T) Long.valueOf(mConfig.getLong(configName));
			} else if (type == Double.class || type == double.class) {
				retVal = (T) Double.valueOf(mConfig.getDouble(configName));
			} else if (type == JSONObject.class) {
				retVal = (T) mConfig.getJSONObject(configName);
			} else if (type == JSONArray.class) {
				retVal = (T) mConfig.getJSONArray(configName);
			} else {
				throw new IllegalArgumentException("ConfigCenter 不支持类型:" + type.toString());
			}
		} catch (JSONException e) {
		}
		return retVal;
	}
}
