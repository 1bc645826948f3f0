/*
 * Wires ConfigCenter into app start-up and keeps logging settings in step with it. init starts
 * ConfigCenter and applies three settings at once. A change listener applies them again after
 * every server update. The pinned certificate hashes are set only once, from whatever config is
 * loaded at that moment. The static old* fields remember what was last applied, so an unchanged
 * UELog setting is not applied again, while BLogTrackSelf has no such check and is applied on
 * every call.
 */
package com.evsafen.sdk.config;

import android.app.Application;

import com.evsafen.sdk.blog.BLog;
import com.evsafen.sdk.network.ClientAuthenticationSocketFactory;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.Log;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigCenterInitHelper {
	/**
	 * Passed to ConfigCenter.init as the repeat-request time, so it must be set before init runs;
	 * zero if never assigned.
	 */
	public static long sInitTime;
	private static UELogHelper.UELogFilter oldUeLogFilter;
	private static JSONObject oldUELogExclude;
	private static String oldUELogImpl;

	@OnApplicationCreate
	public static void init(final Application application) {
		Log.i("OnApplicationCreate", String.format("ConfigCenterInitHelper: REPEAT_REQUEST_TIME=%s", sInitTime));
		final ConfigCenter configCenter = ConfigCenter.getInstance();
		configCenter.init(application.getApplicationContext(), sInitTime);

		updateUELogImpl(configCenter);
		updateUELogFilter(configCenter);
		updateBLogTrackSelf(configCenter);

		configCenter.registConfigChangeListener(new ConfigCenter.ConfigChangeListener() {
			@Override
			public void onConfigChange() {
				updateUELogImpl(configCenter);
				updateUELogFilter(configCenter);
				updateBLogTrackSelf(configCenter);
			}
		});

		ClientAuthenticationSocketFactory.setSHA256Trust(ConfigCenterProvider.getSSLSHA256Trust());

	}

	private static void updateUELogImpl(ConfigCenter configCenter) {
		String UELogImpl = configCenter.getStringConfig("UELogImpl", "BLOG");
		// BLOG applies when the key is absent; the first call always saves because oldUELogImpl
		// starts null.
		if (UELogImpl.equals(oldUELogImpl)) return;

		oldUELogImpl = UELogImpl;
		UELogHelper.saveImpl(UELogImpl);
	}

	private static void updateBLogTrackSelf(ConfigCenter configCenter) {
		JSONObject config = configCenter.getJsonObjectConfig("BLogTrackSelf");
		if (config == null) {
			return;
		}
		// Letters map from v=6 down to n=0. optString gives an empty string for a missing key, so
		// an absent or unknown letter leaves -1. Example: {"level":"w"} calls setTrackSelf(3, -1,
		// -1, null, null).
		int level = -1;
		String levelStr = config.optString("level");
		if (levelStr != null) {
			if ("v".equals(levelStr)) {
				level = 6;
			} else if ("d".equals(levelStr)) {
				level = 5;
			} else if ("i".equals(levelStr)) {
				level = 4;
			} else if ("w".equals(levelStr)) {
				level = 3;
			} else if ("e".equals(levelStr)) {
				level = 2;
			} else if ("f".equals(levelStr)) {
				level = 1;
			} else if ("n".equals(levelStr)) {
				level = 0;
			}
		}
		BLog.setTrackSelf(level,
				config.optInt("maxFileLength", -1),
				config.optInt("maxFileCount", -1),
				config.has("upload") ? config.optBoolean("upload", true) : null,
				config.has("delete") ? config.optBoolean("delete", true) : null);
	}

	/**
	 * Synchronized because it runs both from init and from the listener on the network thread. The
	 * new filter is added before the old one is removed, so some filter stays registered
	 * throughout the swap.
	 */
	private synchronized static void updateUELogFilter(ConfigCenter configCenter) {
		final JSONObject UELogExclude = configCenter.getJsonObjectConfig("UELogExclude");
		// Compares string forms, so a config equal to the last applied one is skipped; an absent
		// key keeps the current filter.
		if (UELogExclude == null || UELogExclude.toString().equals(oldUELogExclude == null ? null : oldUELogExclude.toString()))
			return;
		oldUELogExclude = UELogExclude;

		UELogHelper.UELogFilter UELogFilter = new UELogHelper.UELogFilter() {
			@Override
			public boolean filter(JSONObject json) {
				// Example: exclude {"event":["click.*"]} drops a record whose event is clickBtn,
				// because String.matches needs the whole value to match. Keys missing from the
				// record, or whose exclude value is not an array, are skipped.
				Iterator<String> keys = UELogExclude.keys();
				String key;
				while (keys.hasNext()) {
					key = keys.next();
					Object o = json.opt(key);
					if (o == null) continue;
					JSONArray array = UELogExclude.optJSONArray(key);
					if (array == null) continue;
					String actual = o.toString();
					for (int i = 0; i < array.length(); i++) {
						if (actual.matches(array.optString(i))) {
							return true; // 只要一个key满足，其他的就不判断了
						}
					}
				}
				return false;
			}

			@Override
			public int compareTo(UELogHelper.UELogFilter o) {
				return hashCode() - o.hashCode();
			}
		};
		UELogHelper.addUELogFilter(UELogFilter);
		if (oldUeLogFilter != null) {
			UELogHelper.removeUELogFilter(oldUeLogFilter);
		}
		oldUeLogFilter = UELogFilter;
	}
}
