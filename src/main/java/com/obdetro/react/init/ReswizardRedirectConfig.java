/*
 * Redirects a requested resource-package project id to another project, using rules from the
 * config center key `reswizardRedirectConfig`. The constructor parses the JSON array into
 * `RedirectConfig` entries, keyed by source project id. It rebuilds that map on every config
 * change. `ResWizard` calls `getProjectId`, which applies the rules in `redirect`: a project is
 * redirected for everyone, or only for listed user ids or gids, and only when the target package
 * is loaded.
 */
package com.obdetro.react.init;

import com.fasterxml.jackson.core.type.TypeReference;
import com.obdetro.react.utils.Settings;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.ReswizardRedirector;
import com.evsafen.sdk.config.ConfigCenter;
import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.ObjectMapperProvider;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public class ReswizardRedirectConfig implements ReswizardRedirector.Redirector {
    /**
     * Rebuilt by the config-change callback while lookups may run at the same time, hence the
     * concurrent map.
     */
    private final Map<String, RedirectConfig> redirectMap = new ConcurrentHashMap<>();
    private static final String KEY_CONFIG = "reswizardRedirectConfig";
    private static final String TAG = "SchemeRedirector";

    /**
     * Package-private, so it is created inside this package; `RnxAdrInitHelper` builds it on a
     * background runnable.
     */
    ReswizardRedirectConfig() {
        configRedirect(ConfigCenter.getInstance().getJsonArrayConfig(KEY_CONFIG));
        ConfigCenter.getInstance().registConfigChangeListener(new ConfigCenter.ConfigChangeListener() {
            @Override
            public void onConfigChange() {
                configRedirect(ConfigCenter.getInstance().getJsonArrayConfig(KEY_CONFIG));
            }
        });
    }

    @Override
    public String getProjectId(String origin) {
        return redirect(origin);
    }

    private void configRedirect(JSONArray jsonArray) {
        List<RedirectConfig> redirectList = null;
        // The map is cleared first, so a missing or unparseable config leaves no redirects at all
        // rather than stale ones.
        redirectMap.clear();

        if (jsonArray == null) {
            return;
        }

        try {
            redirectList = ObjectMapperProvider.getObjectMapper().readValue(jsonArray.toString(), new TypeReference<List<RedirectConfig>>() {

            });
        } catch (IOException e) {
            // A parse failure is logged and leaves `redirectList` null, which the next check turns
            // into an empty rule set.
            Log.u(TAG, "SchemeRedirectConfigError", e);
        }

        if (redirectList == null) {
            return;
        }

        for (RedirectConfig item : redirectList) {
            // Entries with the same `projectId` overwrite each other, so the last one in the array
            // wins.
            redirectMap.put(item.projectId, item);
        }
    }


    /**
     * Rules are checked in a fixed order: missing package, then `allRedirect`, then user id, then
     * gid. For example, with `{projectId:"a", redirectTo:"b", uids:["42"]}`, user 42 gets "b" if
     * package "b_android" is loaded, and every other user gets "a".
     */
    public String redirect(String inputProjectId) {
        RedirectConfig config = redirectMap.get(inputProjectId);
        if (config == null) {
            // no redirect
            return inputProjectId;
        }

        // The target package is looked up under its id plus `_android`. If it is not loaded, the
        // original id is kept even when `allRedirect` is set.
        if (ResWizard.getInstance().getLoadedPackage(config.redirectTo + "_android") == null) {
            Log.u(TAG, "NO_PACKAGE: " + config.redirectTo);
            return inputProjectId;
        }

        if (config.allRedirect) {
            Log.u(TAG, "ALL_REDIRECT: " + config.projectId + " -> " + config.redirectTo);
            return config.redirectTo;
        }

        if (config.uids != null) {
            String uid = Settings.getInstance().get("userid");
            if (config.uids.contains(uid)) {
                Log.u(TAG, "UID_REDIRECT: [" + uid + "] " + config.projectId + " -> " + config.redirectTo);
                return config.redirectTo;
            }
        }

        if (config.gids != null) {
            String gid = GidHelper.getLocalGid();
            if (config.gids.contains(gid)) {
                Log.u(TAG, "GID_REDIRECT: [" + gid + "] " + config.projectId + " -> " + config.redirectTo);
                return config.redirectTo;
            }
        }

        return inputProjectId;
    }



    /**
     * Filled by Jackson from one element of the config array; the public field names must match
     * the JSON keys.
     */
    public static class RedirectConfig {
        public String projectId;
        public String redirectTo;

        /**
         * A null list skips that check; an empty list matches nobody.
         */
        public List<String> uids;
        public List<String> gids;
        public boolean allRedirect = false;
    }
}
