package com.obdetro.react.utils;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obdetro.react.init.ReactHostManager;
import com.evsafen.sdk.utils.Log;

/**
 * Sends an event to the JavaScript of one project, through its RCTDeviceEventEmitter.
 */
public class EventUtils {

    private static final String TAG = "EventUtils";

    public static void sendEventByProjectId(Context context, String projectId, String event, Object data) {
        // Logged by default.
        sendEventByProjectId(context, projectId, event, data, true);
    }

    /**
     * @param context the sender's context; a ReactContext of the project is used as it is.
     * @param log     whether the event is logged; frequent events pass false.
     */
    public static void sendEventByProjectId(Context context, String projectId, String event, Object data, boolean log) {
        ReactContext reactContext = null;
        // The sender's own context is used when it belongs to this project, which skips the
        // lookup.
        if (context instanceof ReactContext && TextUtils.equals(((ReactContext) context).getProjectId(), projectId)) {
            reactContext = (ReactContext) context;
        } else {
            // Otherwise the project's current context is taken from its instance manager; it may
            // be null.
            ReactInstanceManager manager = ReactHostManager.getInstance().getReactInstanceManager(projectId);
            if (manager != null) {
                reactContext = manager.getCurrentReactContext();
            }
        }
        // With no running instance, the event is dropped with a warning, not queued.
        if (reactContext == null || !reactContext.hasActiveCatalystInstance()) {
            Log.w(TAG, "no running React context of " + projectId + ", event " + event + " dropped");
            return;
        }
        if (log) {
            Log.d(TAG, "send " + event + " to " + projectId);
        }
        // The data goes to JavaScript as given, so it must be a type the bridge can pass.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event, data);
    }
}
