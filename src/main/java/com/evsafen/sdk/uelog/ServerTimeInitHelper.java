/*
 * At application creation, this runs a named task through QUtil.shadowRun. The task registers the
 * ServerTimeRequester app-state listener, asks it to request server time if needed, and adds a log
 * collector that stamps each entry with "server_time".
 */
package com.evsafen.sdk.uelog;

import android.app.Application;

import com.evsafen.sdk.cutandroll.CRErrorHelper;
import com.evsafen.standardwormpex.application.OnApplicationCreate;
import com.evsafen.standardwormpex.initutils.QUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerTimeInitHelper {
    @OnApplicationCreate
    public static void init(Application context) {QUtil.shadowRun(new Runnable() {
        @Override
        public void run() {
            ServerTimeRequester.getInstance().addAppStateListener();
            ServerTimeRequester.getInstance().requestServerTimeIfNeed();

            UELogHelper.addUELogDataCollector(new UELogHelper.UELogDataCollector() {
                @Override
                public void addNativeKV(JSONObject entry) {
                    try {
                        // The value is computed per entry, so entries made before any anchor carry
                        // the fallback time; a JSONException leaves the entry without the key.
                        entry.put("server_time", CRErrorHelper.formatData(ServerTimeHolder.getServerTime()));
                    } catch (JSONException e) {
                    }
                }
            });

        }
    }, "ServerTimeInitHelper");

    }
}
