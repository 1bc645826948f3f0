/*
 * Exposes GPSInfoAccessor to JavaScript as the native module RNXGPSLocationManager, passing each
 * call and its promise straight through. The static sendEventToJs is how the accessor's polling
 * listener emits GPSLocationEvent with longitude and latitude.
 */
package com.obdetro.react.modules.roughlocation;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.utils.EventUtils;

public class GPSInfoLocationModule extends ReactContextBaseJavaModule {
    private static final String TAG = GPSInfoLocationModule.class.getSimpleName();
    private GPSInfoAccessor GPSLocation;
    /**
     * Static and overwritten by every construction, so events always go through the most recently
     * created module's context.
     */
    private static ReactContext mContext;

    public GPSInfoLocationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = getReactApplicationContext();
    }

    @Override
    public void initialize() {
        // Created here rather than in the constructor; the methods below rely on initialize having
        // run.
        GPSLocation = new GPSInfoAccessor(getReactApplicationContext());
    }

    @ReactMethod
    public void getGPSLocationInfo(int timeout, Promise promise) {
        GPSLocation.handleData(timeout, promise);
    }

    @ReactMethod
    public void getGPSLocationInfoByCoortype(int timeout, String coorType, Promise promise) {
        GPSLocation.handleData(timeout, promise, coorType);
    }

    @ReactMethod
    public void requestGPSUpdate(double minTime, double distance, Promise promise) {
        // JavaScript numbers arrive as doubles and the casts truncate, so 1500.7 becomes a 1500 ms
        // interval.
        GPSLocation.requestUpdate((long) minTime, (float) distance, promise);
    }

    @ReactMethod
    public void removeGPSUpdate(Promise promise) {
        GPSLocation.removeUpdate(promise);
    }

    @Override
    public String getName() {
        return "RNXGPSLocationManager";
    }

    public static void sendEventToJs(double longtitude, double latitude) {
        WritableMap map = Arguments.createMap();
        map.putDouble("longtitude", longtitude);
        map.putDouble("latitude", latitude);
        // Keys match those built by convertCoordinate, so polling events and one-shot results
        // share one shape.
        EventUtils.sendEventByProjectId(mContext, mContext.getProjectId(), "GPSLocationEvent", map, false);
    }
}
