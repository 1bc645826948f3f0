/*
 * Forwards timing data for each request that NetworkLog reports as finished to JavaScript as an
 * onHttpRequest device event. A listener registered with NetworkLog in the constructor builds one
 * nested map per request: the URL, either the status code or the error message, total start and
 * end times, and start and duration pairs for the DNS, connect, TLS, socket write and header read
 * phases. Requests that finish before the bridge reports it is initialized are dropped.
 */
package com.obdetro.react.modules.okhttp;

import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import okhttp3.log.NetworkLog;

public class OkHttpDetectorModule extends ReactContextBaseJavaModule {
    /**
     * Set once by onReactInitialized; until then the listener discards each finished request
     * instead of emitting it.
     */
    private boolean mIsReactBridgeInitialized;

    public OkHttpDetectorModule(ReactApplicationContext reactContext) {
        super(reactContext);
        NetworkLog.addOnRequestFinishListener(new NetworkLog.OnRequestFinishListener() {
            @Override
            public void onRequestFinishListener(NetworkLog log) {
                if (mIsReactBridgeInitialized) {
                    WritableMap map = Arguments.createMap();
                    map.putString("url", log.mUrl);
                    // The map carries either code or errMsg, never both: a non-empty error message
                    // takes the place of the status code.
                    if (TextUtils.isEmpty(log.mErrorMsg)) {
                        map.putInt("code", log.mCode);
                    } else {
                        map.putString("errMsg", log.mErrorMsg);
                    }
                    WritableMap total = Arguments.createMap();
                    // All times and durations are passed as doubles, the number type JavaScript
                    // receives.
                    total.putDouble("startTime", log.requestStartTime);
                    total.putDouble("endTime", log.requestEndTime);
                    WritableMap dns = Arguments.createMap();
                    dns.putDouble("start", log.mDnsLookupStartTime);
                    dns.putDouble("duration", log.mDnsLookupDuration);
                    WritableMap connect = Arguments.createMap();
                    connect.putDouble("start", log.mSocketConnectStartTime);
                    connect.putDouble("duration", log.mSocketConnectStartDuration);
                    WritableMap ssl = Arguments.createMap();
                    ssl.putDouble("start", log.mSslConnectStartTime);
                    ssl.putDouble("duration", log.mSslConnectDuration);
                    WritableMap writeSocket = Arguments.createMap();
                    writeSocket.putDouble("start", log.mSocketWriteTime);
                    writeSocket.putDouble("duration", log.mSocketWriteDuration);
                    WritableMap readHeader = Arguments.createMap();
                    readHeader.putDouble("start", log.mReadHeaderTime);
                    readHeader.putDouble("duration", log.mReadHeaderDuration);
                    map.putMap("total", total);
                    map.putMap("dns", dns);
                    map.putMap("connect", connect);
                    map.putMap("ssl", ssl);
                    map.putMap("write", writeSocket);
                    map.putMap("readHeader", readHeader);
                    // Emits through RCTDeviceEventEmitter, so JS code subscribes to the event name
                    // onHttpRequest rather than receiving it through a component prop.
                    OkHttpDetectorModule.this.getReactApplicationContext()
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("onHttpRequest", map);
                }
            }
        });
    }

    @Override
    public void onReactInitialized() {
        // Called once the bridge is ready; from then on every finished request reported to the
        // listener is emitted.
        mIsReactBridgeInitialized = true;
    }

    @Override
    public String getName() {
        return "OkHttpDetectorModule";
    }
}
