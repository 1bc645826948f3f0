/*
 * Serves GPS positions to the JavaScript side in two ways: a one-shot fix that settles a promise,
 * and continuous polling that pushes each fix as an event through
 * GPSInfoLocationModule.sendEventToJs. For a one-shot fix, handleData builds a
 * PromiseRejectRunnable and a LocationChangedListener that point at each other. It posts the
 * runnable as a timeout on the main handler and asks for a single GPS update on the main looper,
 * and the shared isEnd flag lets only the first of the two settle the promise. Polling uses the
 * one shared mLocationListener, registered by requestUpdate and removed by removeUpdate. Raw GPS
 * coordinates are converted before they leave: by default through CoordinateConverter, otherwise
 * through GPSUtil.gps84_To_Gcj02.
 */
package com.obdetro.react.modules.roughlocation;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.location.LocationCoorType;
import com.obdetro.react.modules.openmap.GPSUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class GPSInfoAccessor extends BaseLocationAccesser {

    private static final String TAG = "GPSInfoAccessor";
    /**
     * In milliseconds: it is both the lower bound of the one-shot wait and the polling interval
     * used when the caller passes zero or less.
     */
    private static final long DEFAULT_MIN_TIME = 2000;
    /**
     * Minimum distance in meters between polling updates, used when the caller passes zero or
     * less.
     */
    private static final long DEFAULT_DISTANCE = 5;
    private LocationManager mLocationManager;

    public GPSInfoAccessor(Context context) {
        super(context, 2);
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected void handleData(Promise promise) {
        // The -1 timeout is raised to DEFAULT_MIN_TIME further down, so this overload waits 2000
        // ms.
        handleData(-1, promise);
    }

    @Override
    public void handleData(int timeout, Promise promise) {
        handleData(timeout, promise, null);
    }

    /**
     * coorType must match an enum constant name exactly; null or an unmatched name throws inside
     * valueOf, which leaves locationCoorType null so convertCoordinate takes its default branch.
     */
    public void handleData(int timeout, Promise promise, String coorType) {
        LocationCoorType locationCoorType = null;
        try {
            locationCoorType = LocationCoorType.valueOf(coorType);
        } catch (Exception e) {
            // unknown or missing type: fall back to the default conversion
        }
        // Only the coarse permission is checked on this path; failure rejects with code "1" before
        // any provider is queried.
        boolean hasPermission = checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!hasPermission) {
            promise.reject("1", "\u83b7\u53d6\u7c97\u7565\u4f4d\u7f6e\u6743\u9650\u5931\u8d25");
            return;
        }
        // getProviders(true) lists only enabled providers, so a switched-off GPS lands in the else
        // branch and rejects with code "2".
        List<String> providers = mLocationManager.getProviders(true);
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            // The wait is at least DEFAULT_MIN_TIME, so a timeout of 5000 stays 5000 and the
            // default -1 from the one-argument overload becomes 2000.
            timeout = Math.max((int) DEFAULT_MIN_TIME, timeout);
            PromiseRejectRunnable rejectRunnable = new PromiseRejectRunnable(promise);
            LocationChangedListener locationChangedListener = new LocationChangedListener(rejectRunnable, locationCoorType);
            // The link back must be set before the runnable is posted, because run() passes this
            // listener to removeUpdates when the wait expires.
            rejectRunnable.setListener(locationChangedListener);
            // The timeout is posted before the request, so the promise is still settled if no fix
            // ever arrives.
            HandlerProvider.getMainHandler().postDelayed(rejectRunnable, timeout);
            // Delivery on the main looper puts the listener on the same thread as the timeout
            // runnable.
            mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationChangedListener, Looper.getMainLooper());
        } else {
            promise.reject("2", "GPS\u672a\u6253\u5f00");
        }
    }

    /**
     * One listener instance shared by all polling requests, so removeUpdate can unregister exactly
     * what requestUpdate registered.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                // Polling events carry bd09ll coordinates, and so does onProviderEnabled.
                LatLng latLng = convertToBaiduLatlng(location);
                GPSInfoLocationModule.sendEventToJs(latLng.longitude, latLng.latitude);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            boolean hasCoarseLocation = checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            boolean hasFineLocation = checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (!hasCoarseLocation || !hasFineLocation) {
                return;
            }
            // When GPS is switched on, the last known fix is pushed at once so JavaScript gets a
            // position before the next update; nothing is sent if the provider has no stored fix.
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l != null) {
                LatLng latLng = convertToBaiduLatlng(l);
                GPSInfoLocationModule.sendEventToJs(latLng.longitude, latLng.latitude);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public void requestUpdate(long minTime, float distance, Promise promise) {
        boolean hasCoarseLocation = checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean hasFineLocation = checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasCoarseLocation && hasFineLocation) {
            if (mLocationManager == null) {
                promise.reject("2", "\u589e\u52a0GPS\u8f6e\u8be2\u5931\u8d25");
                return;
            }
            boolean containLocationProvider = mLocationManager.getProviders(true).contains(LocationManager.GPS_PROVIDER);
            if (containLocationProvider) {
                // Non-positive values fall back to the defaults: requestUpdate(0, 0) polls every
                // 2000 ms and every 5 m, while requestUpdate(1000, 0) polls every 1000 ms and
                // every 5 m.
                minTime = minTime <= 0 ? DEFAULT_MIN_TIME : minTime;
                distance = distance > 0 ? distance : DEFAULT_DISTANCE;
                // Android replaces an earlier request made with the same listener, so calling this
                // again changes the interval rather than adding a second stream.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, distance, mLocationListener);
                promise.resolve("\u589e\u52a0GPS\u8f6e\u8be2\u6210\u529f");
            } else {
                promise.reject("2", "GPS\u672a\u6253\u5f00");
            }
        } else {
            promise.reject("1", "\u83b7\u53d6\u6743\u9650\u5931\u8d25");
        }
    }

    public void removeUpdate(Promise promise) {
        // mLocationListener is assigned at construction, so this branch is taken only when
        // mLocationManager is null.
        if (mLocationManager == null || mLocationListener == null) {
            promise.reject("2", "\u672a\u6dfb\u52a0GPS\u8f6e\u8be2");
        } else {
            mLocationManager.removeUpdates(mLocationListener);
            promise.resolve("\u79fb\u9664GPS\u8f6e\u8be2\u6210\u529f");
        }
    }

    /**
     * Returns an empty map for a null location; otherwise the keys are "longtitude" and
     * "latitude", the same spelling sendEventToJs uses.
     */
    private WritableMap convertCoordinate(Location location, LocationCoorType locationCoorType) {
        WritableMap result = Arguments.createMap();
        if (location != null) {
            LatLng latLng;
            // A null type, or any type whose getCoorType equals that of bd09ll, takes the
            // CoordinateConverter path; every other type goes through converToGc.
            if (locationCoorType == null || locationCoorType.getCoorType().equals(LocationCoorType.bd09ll.getCoorType())) {
                latLng = convertToBaiduLatlng(location);
            } else {
                latLng = converToGc(location);
            }
            result.putDouble("longtitude", latLng.longitude);
            result.putDouble("latitude", latLng.latitude);
            Log.d(TAG, "转换前" + "longtitude:" + location.getLongitude() + "  latitude:" + location.getLatitude()
                    + " 转换后" + "longtitude:" + latLng.longitude + "  latitude:" + latLng.latitude);
        }
        return result;
    }

    /**
     * Treats the fix as CoordType.GPS input and returns the converter's result, or null for a null
     * location.
     */
    private LatLng convertToBaiduLatlng(Location location) {
        LatLng desLatLng = null;
        if (location != null) {
            CoordinateConverter converter = new CoordinateConverter();
            converter.from(CoordinateConverter.CoordType.GPS);
            converter.coord(new LatLng(location.getLatitude(), location.getLongitude()));
            desLatLng = converter.convert();
            Log.d(TAG, "转换前" + "longtitude:" + location.getLongitude() + "  latitude:" + location.getLatitude()
                    + " 转换后" + "longtitude:" + desLatLng.longitude + "  latitude:" + desLatLng.latitude);
        }
        return desLatLng;
    }


    private LatLng converToGc(Location location) {
        LatLng desLatLng = null;
        if (location != null) {
            double[] arrs = GPSUtil.gps84_To_Gcj02(location.getLatitude(), location.getLongitude());
            // The helper's array is read with index 0 as latitude and index 1 as longitude,
            // matching the LatLng(latitude, longitude) argument order.
            desLatLng = new LatLng(arrs[0], arrs[1]);
        }
        return desLatLng;
    }


    @Override
    protected String getPermission() {
        return Manifest.permission.ACCESS_FINE_LOCATION;
    }

    /**
     * Timeout half of a one-shot request: its isEnd flag is shared with LocationChangedListener so
     * the promise is resolved or rejected exactly once.
     */
    private class PromiseRejectRunnable implements Runnable {
        private AtomicBoolean isEnd = new AtomicBoolean(false);
        private Promise mPromise;
        private LocationChangedListener listener;

        public PromiseRejectRunnable(Promise promise) {
            mPromise = promise;
        }

        @Override
        public void run() {
            // Only rejects if the listener has not already resolved, and then unregisters the
            // listener because the single-update request is still pending.
            if (isEnd.compareAndSet(false, true)) {
                mPromise.reject("2", "\u83b7\u53d6GPS\u5b9a\u4f4d\u5931\u8d25");
                mLocationManager.removeUpdates(listener);
            }
        }

        public void setListener(LocationChangedListener locationChangedListener) {
            this.listener = locationChangedListener;
        }
    }

    private class LocationChangedListener implements LocationListener {
        private PromiseRejectRunnable runnable;
        private LocationCoorType mLocationCoorType;

        public LocationChangedListener(PromiseRejectRunnable runnable) {
            this.runnable = runnable;
        }

        public LocationChangedListener(PromiseRejectRunnable runnable, LocationCoorType locationCoorType) {
            this.runnable = runnable;
            this.mLocationCoorType = locationCoorType;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (runnable != null) {
                // Cancels the pending timeout first so it cannot reject after a fix has arrived.
                HandlerProvider.getMainHandler().removeCallbacks(runnable);
            }
            Promise promise = runnable.mPromise;
            WritableMap result = convertCoordinate(location, mLocationCoorType);
            // If the timeout already ran and set isEnd, the converted fix is dropped instead of
            // settling the promise a second time.
            if (runnable.isEnd.compareAndSet(false, true)) {
                promise.resolve(result);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }
}
