/*
 * Keeps the last known connection type in mConnectivity and reports it to JS. initialize records
 * the current type and registers a connectivity broadcast receiver. Each broadcast re-reads the
 * type and emits only when it differs from the stored one. onCatalystInstanceDestroy unregisters
 * the receiver. getCurrentConnectivity also refreshes the stored type, so a later broadcast with
 * the same type emits nothing.
 */
package com.obdetro.react.modules.netinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * The connection type for JS ("NONE", "WIFI", "MOBILE", ...), on request and as the event
 * networkStatusDidChange {network_info} whenever it changes while the React instance runs.
 */
public class NetInfoModule extends ReactContextBaseJavaModule {
    private static final String CONNECTION_TYPE_NONE = "NONE";
    private static final String CONNECTION_TYPE_UNKNOWN = "UNKNOWN";
    private static final String EVENT_NETWORK_STATUS = "networkStatusDidChange";

    private final ConnectivityManager mConnectivityManager;
    /**
     * Stays UNKNOWN until initialize or getCurrentConnectivity reads the real type; the receiver
     * compares each new reading against it, ignoring case.
     */
    private String mConnectivity = CONNECTION_TYPE_UNKNOWN;
    private boolean mRegistered;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String connectivity = getCurrentConnectionType();
            // Only a change of type is told.
            if (!connectivity.equalsIgnoreCase(mConnectivity)) {
                mConnectivity = connectivity;
                getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(EVENT_NETWORK_STATUS, createConnectivityEventMap());
            }
        }
    };

    public NetInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mConnectivityManager = (ConnectivityManager) reactContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public String getName() {
        return "NetInfo";
    }

    @Override
    public void initialize() {
        // Read before registering, so a broadcast that arrives at once with an unchanged type is
        // not sent to JS.
        mConnectivity = getCurrentConnectionType();
        getReactApplicationContext().registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Guards the unregister in onCatalystInstanceDestroy, because unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        mRegistered = true;
    }

    @Override
    public void onCatalystInstanceDestroy() {
        if (mRegistered) {
            getReactApplicationContext().unregisterReceiver(mReceiver);
            mRegistered = false;
        }
    }

    @ReactMethod
    public void getCurrentConnectivity(Promise promise) {
        // Refreshing the stored value here means the map resolved is the same value the next
        // broadcast will compare against.
        mConnectivity = getCurrentConnectionType();
        promise.resolve(createConnectivityEventMap());
    }

    @ReactMethod
    public void isConnectionMetered(Promise promise) {
        promise.resolve(mConnectivityManager.isActiveNetworkMetered());
    }

    private String getCurrentConnectionType() {
        try {
            NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                return CONNECTION_TYPE_NONE;
            }
            // The platform's type name is upper-cased, so a name of "mobile" becomes "MOBILE"; a
            // type number the platform does not recognise gives UNKNOWN instead of a name.
            return ConnectivityManager.isNetworkTypeValid(networkInfo.getType())
                    ? networkInfo.getTypeName().toUpperCase() : CONNECTION_TYPE_UNKNOWN;
        } catch (SecurityException e) {
            // Without ACCESS_NETWORK_STATE the type cannot be known.
            return CONNECTION_TYPE_UNKNOWN;
        }
    }

    /**
     * Builds the payload from the stored field, not from a fresh read, so callers must update
     * mConnectivity first.
     */
    private WritableMap createConnectivityEventMap() {
        WritableMap event = Arguments.createMap();
        event.putString("network_info", mConnectivity);
        return event;
    }
}
