// Stand-in for the Baidu location SDK: the location client, reporting the fixes of the device's LocationManager.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * While started, listens to the GPS (when the option opens it) and network providers and hands
 * each fix to the registered listeners on the main thread; with no provider to ask it reports a
 * fix of type 62. A span below 1000 ms asks for one fix.
 */
public class LocationClient {
    private static boolean sAgreePrivacy;

    private final LocationManager mLocationManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;

    private final LocationListener mDeviceListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            report(location);
            if (mOption.scanSpan < 1000) {
                mLocationManager.removeUpdates(this);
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
    };

    /** The user's answer to the SDK's privacy terms; no client can be made before a yes. */
    public static void setAgreePrivacy(boolean agree) {
        sAgreePrivacy = agree;
    }

    public LocationClient(Context context) throws Exception {
        if (!sAgreePrivacy) {
            throw new Exception("The location SDK's privacy terms are not agreed (LocationClient.setAgreePrivacy)");
        }
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        final List<String> providers = new ArrayList<>();
        if (mOption.openGps && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mStarted) {
                    return;
                }
                try {
                    for (String provider : providers) {
                        mLocationManager.requestLocationUpdates(provider, Math.max(mOption.scanSpan, 0), 0, mDeviceListener, Looper.getMainLooper());
                    }
                } catch (SecurityException e) {
                    providers.clear();
                }
                if (providers.isEmpty()) {
                    report(null);
                }
            }
        });
    }

    public void stop() {
        mStarted = false;
        mLocationManager.removeUpdates(mDeviceListener);
    }

    public void restart() {
        stop();
        start();
    }

    private void report(Location fix) {
        List<BDLocationListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<>(mListeners);
        }
        for (BDLocationListener listener : listeners) {
            // The option's needAltitude flag is never read here, so it changes nothing in the
            // fixes handed out.
            listener.onReceiveLocation(new BDLocation(fix, mOption.coorType));
        }
    }
}
