/*
 * Keeps one process-wide latest location from a Baidu LocationClient and logs how fresh each valid
 * fix is. A single lazily built instance registers itself as listener and asks for GPS fixes in
 * bd09ll coordinates every 10 seconds. It starts the client when the app comes to the foreground
 * and stops it in the background, but only once location is enabled: at once when GlobalEnv has no
 * "PRIVACY_IS_ENABLE" entry, otherwise when the "PRIVACY_USER_AGREED" listener fires. Each fix
 * passes through updateLocation, and the static getters return nothing once two minutes pass
 * without an update.
 */
package com.evsafen.sdk.uelog;

import android.content.Context;
import android.os.SystemClock;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.bdmap.LocationClientCreater;
import com.evsafen.sdk.location.LocationExceptionLogger;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 位置获取，记录定位结果的时效性
 */
public class LocationFetcher implements BDLocationListener, AppStateUtil.AppState {

    private static final String TAG = "LocationFetcher";

    private LocationClientOption mForegroundOption;
    private LocationClient mLocationClient;
    //经纬度具体到小数点后6位
    private static final double THRESHOLD = 0.000001;

    private boolean mIsForeground;

    private UELogHelper mUELogHelper;

    /**
     * Static so getLocation and getLocationString can read it without an instance; it is written
     * inside the synchronized updateLocation.
     */
    private static BDLocation sLocation;

    private static LocationFetcher sInstance;

    private long lastRecordTime = 0;

    /**
     * Holds the elapsedRealtime of the last update, or 0 before any update, which isExpired treats
     * as fresh.
     */
    private static long sUpdateLocationTime;
    /**
     * Gates toggleLocationFetcher; until it turns true, foreground and background changes do not
     * start or stop the client.
     */
    private boolean mEnableLocation = false;

    private LocationFetcher(Context context) {
        mUELogHelper = UELogHelper.getInstance();
        try {
            mLocationClient = LocationClientCreater.newClient(context);
        } catch (Exception e) {
            // Wrapping the failure makes getInstance throw and leaves sInstance null, so a later
            // call tries to build the client again.
            throw new RuntimeException(e);
        }
        mLocationClient.registerLocationListener(this);
        mForegroundOption = new LocationClientOption();
        mForegroundOption.setOpenGps(true);
        mForegroundOption.setCoorType("bd09ll");
        //前台刷新定位
        mForegroundOption.setScanSpan(10000);
        mLocationClient.setLocOption(mForegroundOption);

        if (GlobalEnv.getEnvironment("PRIVACY_IS_ENABLE") == null) {
            mEnableLocation = true;
        } else {
            // An onForeground call made before agreement returned early, so this starts the client
            // itself when the app is already in the foreground and the client is not running.
            GlobalEnv.addEnvironmentListener("PRIVACY_USER_AGREED", new GlobalEnv.EnvironmentListener() {
                @Override
                public void notifyMapChanged(String s, String s1) {
                    mEnableLocation = true;
                    if (mIsForeground) {
                        if (!mLocationClient.isStarted()) {
                            toggleLocationFetcher(true);
                        }
                    }
                }
            }, true);
        }
    }

    /**
     * A null location still refreshes the update time, so getLocation then returns null without
     * counting as expired. A fix near (0,0) is set to exactly 0,0 and not logged.
     */
    public synchronized void updateLocation(BDLocation location) {
        sLocation = location;
        if (sLocation != null) {
            if (isInvalid(sLocation)) {
                sLocation.setLongitude(0);
                sLocation.setLatitude(0);
            } else {
                log();
            }
        }
        sUpdateLocationTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        LocationExceptionLogger.sendLogWhenLocationFailed(TAG, bdLocation);
        updateLocation(bdLocation);
    }

    public static LocationFetcher getInstance(Context context) {
        if (sInstance == null) {
            synchronized (LocationFetcher.class) {
                if (sInstance == null) {
                    // Only the application context is kept, so the singleton holds no reference to
                    // the caller's context.
                    sInstance = new LocationFetcher(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * 定位超过两分钟未更新认为过期
     */
    private static boolean isExpired() {
        if (sUpdateLocationTime == 0) {
            return false;
        }
        // Example: after an update at elapsed 1,000,000 ms, a call at 1,120,000 gives a gap of
        // exactly 120,000 ms and counts as expired.
        return SystemClock.elapsedRealtime() - sUpdateLocationTime >= 2 * 60 * 1000;
    }

    /**
     * 经纬度为0,0视为无效定位
     */
    private static boolean isInvalid(BDLocation sLocation) {
        // Both coordinates must be within 0.000001 of zero: (0.0000005, 0) is invalid, while (0,
        // 30.5) is valid.
        return Math.abs(sLocation.getLongitude()) < THRESHOLD && Math.abs(sLocation.getLatitude()) < THRESHOLD;
    }

    public static BDLocation getLocation() {
        if (isExpired()) {
            return null;
        } else {
            return sLocation;
        }
    }

    public static String getLocationString() {
        if (isExpired()) {
            return "";
        }
        // Reading the field once into a local keeps the null check and the formatting on the same
        // object even if updateLocation replaces it in between.
        BDLocation bdLocation = sLocation;
        if (bdLocation == null) {
            return "";
        }
        return bdLocation.getLongitude() + "," + bdLocation.getLatitude();
    }

    private void log() {
        long currentTime = System.currentTimeMillis();
        // Throttles logging by wall clock; since lastRecordTime starts at 0, the first valid fix
        // is always logged.
        if (currentTime - lastRecordTime < 10 * 1000) {
            return;
        }
        lastRecordTime = currentTime;

        try {
            JSONObject entry = new JSONObject();
            entry.put("entry_key", "app.location.timeliness");
            JSONObject object = new JSONObject();
            // Only the "src" value differs between foreground and background; both carry the same
            // extra fields.
            if (mIsForeground) {
                object.put("src", "on_stage");
                object.put("extra", buildExtra());
            } else {
                object.put("src", "back_stage");
                object.put("extra", buildExtra());
            }
            entry.put("entry_detail", object);
            mUELogHelper.saveJSLog(entry);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Reached only from log inside updateLocation, after sLocation was checked to be non-null; a
     * JSONException leaves a partly filled object.
     */
    private JSONObject buildExtra() {
        JSONObject object = new JSONObject();
        try {
            object.put("time", sLocation.getTime());
            object.put("radius", sLocation.getRadius());
            object.put("type", sLocation.getNetworkLocationType());
        } catch (JSONException e) {
        }
        return object;
    }

    @Override
    public boolean onForeground() {
        mIsForeground = true;
        toggleLocationFetcher(true);
        return false;
    }

    @Override
    public boolean onBackground() {
        mIsForeground = false;
        toggleLocationFetcher(false);
        return false;
    }

    /**
     * Does nothing until location is enabled, so the client is never started before that point.
     */
    private void toggleLocationFetcher(boolean enable) {
        if (!mEnableLocation) {
            return;
        }
        if (enable) {
            mLocationClient.start();
        } else {
            mLocationClient.stop();
        }
    }
}
