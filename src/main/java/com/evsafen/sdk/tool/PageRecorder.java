/*
 * Keeps a history of at most 20 page visibility events and logs each event as it arrives. Activity
 * start and stop callbacks, and app foreground and background notifications, each build a JSON
 * record holding time, objectToken and state. These records are passed to pageStateChange, which
 * stores the record and emits a log entry. A deactivation record also gets a duration, computed
 * from the matching activation record. The class is reached through inst(), and recording begins
 * only after registerActivityRecorder is called with the Application.
 */
package com.evsafen.sdk.tool;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PageRecorder {
    /**
     * An Activity that implements this can edit its record before it is logged. Returning false
     * drops the record. The shown callers always pass true for changeState, both on start and on
     * stop.
     */
    public interface PageStateChangeConfiger {
        boolean configPageStateChangeInfo(JSONObject json, boolean changeState) throws JSONException;
    }

    /**
     * When a 21st entry is added, the oldest entry is removed, so the history never holds more
     * than 20 entries.
     */
    private static final int MAX_NUM = 20;
    private static final PageRecorder INSTANCE = new PageRecorder();

    private static final String TAG = "PageRecorder";
    /**
     * Access is guarded by this object's monitor: the two synchronized methods use it, and the
     * duration lookup locks this as well.
     */
    private LinkedList<JSONObject> pageHistory   = new LinkedList<JSONObject>();
    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallback = null;

    public static PageRecorder inst() {
        return INSTANCE;
    }

    /**
     * The record is stored before it is logged, so a logging failure still leaves it in the
     * history. The keys are copied into a new detail object, wrapped under entry_key and
     * entry_detail, sent through Log.u, and also written to logcat.
     */
    public synchronized void pageStateChange(JSONObject pageState) {
        if (pageState == null) return;

        pageHistory.add(pageState);
        if (pageHistory.size() > MAX_NUM) {
            pageHistory.removeFirst();
        }

        try {
            // This copy is shallow, so nested JSON values are shared with the stored record.
            JSONObject detail = new JSONObject();
            Iterator<String> itr = pageState.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                detail.put(key, pageState.get(key));
            }

            JSONObject dialog = new JSONObject();
            dialog.put("entry_key", "fe_mobile.page_state_change_info");
            dialog.put("entry_detail", detail);
                         Log.u(dialog);

            android.util.Log.i("page_state_change_info", detail.toString());
        } catch (Exception e) {
            Log.e(TAG, ErrorStackUtil.getCrashStack(e));
        }
    }

    public void registerActivityRecorder(Application application) {
        // A second call returns here, so the lifecycle callbacks and the app state listener are
        // registered only once.
        if (mActivityLifecycleCallback != null) return;

        mActivityLifecycleCallback = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Only start and stop produce records; the other lifecycle callbacks do nothing.
                onActivityStateChange(activity, true);
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                onActivityStateChange(activity, false);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
        application.registerActivityLifecycleCallbacks(mActivityLifecycleCallback);

        // fTime and objectToken belong to this listener. Each onForeground creates a new token, so
        // a foreground record and the background record that follows share one token. Example:
        // foreground at time 1000 and background at 6000 gives a duration of 5000.
        AppStateUtil.addAppStateListener(new AppStateUtil.AppState() {
            private long fTime = System.currentTimeMillis();
            private String objectToken = genObjectToken();

            @Override
            public boolean onForeground() {
                fTime = System.currentTimeMillis();
                objectToken = genObjectToken();
                JSONObject pageInfoJo = new JSONObject();
                putIfNonNull(pageInfoJo, "time", fTime);
                putIfNonNull(pageInfoJo, "objectToken", objectToken);
                putIfNonNull(pageInfoJo, "state", "actived");
                putIfNonNull(pageInfoJo, "pageName", "AppStateMock");
                putIfNonNull(pageInfoJo, "pageDesc", "虚拟前后台");
                pageStateChange(pageInfoJo);
                return false;
            }

            @Override
            public boolean onBackground() {
                long now = System.currentTimeMillis();
                JSONObject pageInfoJo = new JSONObject();
                putIfNonNull(pageInfoJo, "time", now);
                putIfNonNull(pageInfoJo, "objectToken", objectToken);
                putIfNonNull(pageInfoJo, "state", "deactived");
                putIfNonNull(pageInfoJo, "pageName", "AppStateMock");
                putIfNonNull(pageInfoJo, "pageDesc", "虚拟前后台");
                putIfNonNull(pageInfoJo, "duration", now - fTime);
                pageStateChange(pageInfoJo);
                return false;
            }
        });
    }

    /**
     * Builds one record for an activity start or stop. For a stop, it looks up the activation time
     * with the same token to compute the duration, then stores and logs the record.
     */
    private void onActivityStateChange(Activity activity, boolean foreground) {
        JSONObject pageInfoJo = new JSONObject();

        long time = System.currentTimeMillis();
        putIfNonNull(pageInfoJo, "time", time);
        // The token is the activity's hash code in hex, so the start and stop of the same instance
        // produce matching tokens.
        String objectToken = Integer.toHexString(activity.hashCode());
        putIfNonNull(pageInfoJo, "objectToken", objectToken);
        putIfNonNull(pageInfoJo, "vcName", activity.getClass().getSimpleName());
        putIfNonNull(pageInfoJo, "state", foreground ? "actived" : "deactived");

        PageStateChangeConfiger configer;
        try {
            if (activity instanceof PageStateChangeConfiger) {
                configer = (PageStateChangeConfiger)activity;
                // A false result returns early, so the record is neither stored nor logged.
                if (!configer.configPageStateChangeInfo(pageInfoJo, true)) {
                    return;
                }
            }


            if (!foreground) {
                // If no activated record with this token is found, fTime stays at time + 1, and
                // the duration comes out as -1.
                long fTime = time + 1;
                synchronized (this) {
                    // History runs oldest first and later matches overwrite fTime, so the most
                    // recent activation wins. A record missing objectToken or state makes
                    // getString throw, which ends the lookup.
                    for (JSONObject json : pageHistory) {
                        if (objectToken.equals(json.getString("objectToken"))) {
                            if ("actived".equals(json.getString("state"))) {
                                fTime = json.getLong("time");
                            }
                        }
                    }
                }
                putIfNonNull(pageInfoJo, "duration", time - fTime);
            }
        } catch (Exception e) {
            Log.e(TAG, ErrorStackUtil.getCrashStack(e));
        }

        // This is reached even after an exception above, so the record is still stored and logged,
        // possibly without a duration.
        pageStateChange(pageInfoJo);
    }

    /**
     * Returns the live internal list rather than a copy, so later additions and trims show up in
     * it.
     */
    public synchronized List<JSONObject> getPageHistory() {
        return pageHistory;
    }

    /**
     * Skips a null key or null value, logs any put error, and returns the same object so calls can
     * be chained.
     */
    public static <V> JSONObject putIfNonNull(JSONObject jo, String key, V value) {
        if (key != null && value != null) {
            try {
                jo.put(key, value);
            } catch (Exception e) {
                Log.e(TAG, ErrorStackUtil.getCrashStack(e));
            }
        }
        return jo;
    }
    /**
     * Returns the low 64 bits of a random UUID in hex. Leading zeros are dropped, so the length
     * can vary.
     */
    public static String genObjectToken() {
        return Long.toHexString(UUID.randomUUID().getLeastSignificantBits());
    }
}
