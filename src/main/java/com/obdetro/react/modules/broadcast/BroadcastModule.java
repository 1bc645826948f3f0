/*
 * Exposes to JavaScript a module named "RNXBroadCastManager" with two ways to send an event.
 * sendBroadcast delivers to React contexts held by ReactHostManager: one instance chosen by rnKey,
 * or every listed instance when rnKey is empty. Each instance goes through sendEvent, which emits
 * on the device event emitter. sendNativeBroadcast instead wraps the params in an Intent and sends
 * it as an in-app local broadcast.
 */
package com.obdetro.react.modules.broadcast;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obdetro.adapter.ArgumentsExt;
import com.obdetro.react.init.ReactHostManager;

import java.util.List;

public class BroadcastModule
        extends ReactContextBaseJavaModule {
    private static final String NAME = "RNXBroadCastManager";

    public BroadcastModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void sendBroadcast(String eventName, ReadableMap eventParams, String rnKey) {
        // A null or empty rnKey means broadcast to all instances; a key with no registered manager
        // sends nothing and reports nothing.
        if (!TextUtils.isEmpty(rnKey)) {
            ReactInstanceManager reactInstanceManager = ReactHostManager.getInstance().getReactInstanceManager(rnKey);
            if (reactInstanceManager != null) {
                sendEvent(reactInstanceManager, eventName, ArgumentsExt.fromReadableMap(eventParams));
            }
        } else {
            List<ReactInstanceManager> reactInstanceManagerList = ReactHostManager.getInstance().getReactInstanceManagerList();
            // A null list means there are no instances, so nothing is emitted.
            if (reactInstanceManagerList == null)
                return;
            for (ReactInstanceManager reactInstanceManager : reactInstanceManagerList) {
                sendEvent(reactInstanceManager, eventName, ArgumentsExt.fromReadableMap(eventParams));
            }
        }
    }

    private void sendEvent(ReactInstanceManager reactInstanceManager, String eventName, ReadableMap eventParams) {
        ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
        // A manager whose JS context has not been created yet, or has been torn down, returns null
        // here, and the event is dropped rather than queued.
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, eventParams);
        }
    }

    @ReactMethod
    public void sendNativeBroadcast(String name, ReadableMap params) {
        // A null or empty name returns without sending any broadcast.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.getReactApplicationContext());
        Intent intent = new Intent();
        intent.setAction(name);
        // When the conversion yields null, the intent is still sent, just without extras.
        Bundle bundle = Arguments.toBundle(params);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Only receivers registered with LocalBroadcastManager inside this app's process receive
        // this intent.
        localBroadcastManager.sendBroadcast(intent);
    }
}
