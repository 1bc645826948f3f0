/*
 * React Native module that takes periodic location fixes from a Baidu LocationClient and sends
 * each one to JavaScript as an RNXLocationDidUpdate event.
 * startAccurateBackgroundLocationUpdatesByCoorType creates or reuses the client, installs one
 * listener, sets the options, registers the bring-to-front receiver and starts a Timer that
 * restarts the client every ms milliseconds. Each fix is turned into a map by locationToMap and
 * emitted, then converted to bd09ll by updateDBLocation and passed to LocationFetcher, and the
 * client is stopped until the next tick. Listener and timer work are posted to the native-modules
 * queue thread, and both skip their work once stopAccurateBackgroundLocationUpdates has nulled
 * mLocationClient. Other methods report provider state, open the location settings and turn
 * reverse-geocode results into maps.
 */
package com.facebook.react.modules.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.LocTypeUtil;
import com.evsafen.sdk.bdmap.LocationClientCreater;
import com.evsafen.sdk.location.LocationExceptionLogger;
import com.evsafen.sdk.uelog.LocationFetcher;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.uelog.WmonitorUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okio.BufferedSink;
import okio.Okio;

/**
 * 使用百度定位SDK获取设备位置，并通过 RNXLocationDidUpdate 事件通知 JS。
 */
public class LocationManager extends ReactContextBaseJavaModule {

    private static final String TAG = "RNXLocationManager";

    // 默认的定位精度(单位：米)
    private final static float RCT_DEFAULT_LOCATION_ACCURACY = 100;
    /**
     * Created lazily together with mWriter inside printBackgroundLog, under the lock on this.
     */
    private SimpleDateFormat mSimpleDateFormat;
    /**
     * Opened on the first non-production call to printBackgroundLog and then kept for later
     * writes.
     */
    private BufferedSink mWriter;
    /**
     * Last fix received by the listener, set on the native-modules queue thread just before it is
     * emitted.
     */
    private BDLocation mBDLocation;
    /**
     * Drives the periodic restart; a start cancels and replaces it, and stop cancels it and sets
     * it to null.
     */
    private Timer mTimer;
    /**
     * Created by the first start and reused by later ones; stop sets it to null, which makes
     * pending listener and timer runnables do nothing.
     */
    LocationClient mLocationClient;
    GeoCoder geoCoder;
    /**
     * Listener currently registered on mLocationClient, or null before the first start and after
     * stop; stop uses a non-null value to tell that a client is running.
     */
    BDLocationListener locationListener;

    /**
     * Non-null only while registered; registerReceiver and unregisterReceiver keep that pairing.
     */
    MapNotificationBroadcastReceiver mMapNotificationBroadcastReceiver;

    /**
     * Builds the payload of the RNXLocationDidUpdate event. The geocode keys appear only when
     * present, so JS must treat each of them as optional.
     */
    private static WritableMap locationToMap(BDLocation location) {
        WritableMap map = Arguments.createMap();
        map.putDouble("latitude", location.getLatitude());
        map.putDouble("longitude", location.getLongitude());
        // Altitude is omitted when it equals Double.MIN_VALUE, while accuracy, heading and speed
        // are always written.
        if (location.getAltitude() != Double.MIN_VALUE) {
            map.putDouble("altitude", location.getAltitude());
        }
        map.putDouble("accuracy", location.getRadius());
        map.putDouble("heading", location.getDirection());
        map.putDouble("speed", location.getSpeed());
        // Reports the string the client was set to, for example "bd09" for a bd09mc request.
        map.putString("coorType", location.getCoorType());
        // The time text is parsed with pattern yyyy-MM-dd HH:mm:ss in the device's default time
        // zone; any failure, including a null time, silently leaves timestamp out.
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = format.parse(location.getTime());
            map.putDouble("timestamp", date.getTime());
        }catch (Throwable e){}

        // The geocode sub-map is added only when the fix carries an address, and each field in it
        // only when it is non-empty.
        if (location.hasAddr()) {
            WritableMap geocodeMap = Arguments.createMap();
            String country = location.getCountry();
            if (!TextUtils.isEmpty(country)) {
                geocodeMap.putString("country", country);
            }
            String province = location.getProvince();
            if (!TextUtils.isEmpty(province)) {
                geocodeMap.putString("province", province);
            }
            String city = location.getCity();
            if (!TextUtils.isEmpty(city)) {
                geocodeMap.putString("city", city);
            }
            String area = location.getDistrict();
            if (!TextUtils.isEmpty(area)) {
                geocodeMap.putString("district", area);
            }
            String street = location.getStreet();
            if (!TextUtils.isEmpty(street)) {
                geocodeMap.putString("streetName", street);
            }
            String streetNumber = location.getStreetNumber();
            if (!TextUtils.isEmpty(streetNumber)) {
                geocodeMap.putString("streetNumber", streetNumber);
            }
            map.putMap("geocode", geocodeMap);
        }
        return map;
    }
    /**
     * Pending reverse-geocode request: the location to report plus the JS callbacks for success
     * and failure.
     */
    class GeoCodeRequest {
        public Callback success;
        public Callback error;
        public BDLocation location;
    }
    /**
     * Requests that wait for the next reverse-geocode result; that single result answers all of
     * them, and the list is then cleared.
     */
    List<GeoCodeRequest> geoCodeRequests = new ArrayList<>();
    OnGetGeoCoderResultListener geoCoderResultListener = new OnGetGeoCoderResultListener() {
        @Override
        public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            // A null result or any error fails every pending request with the same message, and
            // clearing the list keeps any callback from firing a second time.
            if ( result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                for ( GeoCodeRequest req : geoCodeRequests) {
                    req.error.invoke("get address failed");
                }
                geoCodeRequests.clear();
                return;
            }

            // On success each request gets a map built from its own location combined with the one
            // shared address result.
            for ( GeoCodeRequest req : geoCodeRequests) {
                WritableMap map = reverseGeoToMap(req.location, result);
                Log.d("LocationModule", "success.invoke:" + map.toString());
                req.success.invoke(map);
            }
            geoCodeRequests.clear();
        }
    };
    /**
     * Unlike locationToMap, this nests the coordinates under "coords", always writes altitude
     * (even Double.MIN_VALUE), logs a failed time parse, and takes the address from the geocode
     * result, which gives no country here.
     */
    private static WritableMap reverseGeoToMap(BDLocation location, ReverseGeoCodeResult result) {

        WritableMap map = Arguments.createMap();
        WritableMap locationMap = Arguments.createMap();
        locationMap.putDouble("latitude", location.getLatitude());
        locationMap.putDouble("longitude", location.getLongitude());
        locationMap.putDouble("altitude", location.getAltitude());
        locationMap.putDouble("accuracy", location.getRadius());
        locationMap.putDouble("heading", location.getDirection());
        locationMap.putDouble("speed", location.getSpeed());
        map.putMap("coords", locationMap);
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = format.parse(location.getTime());
            map.putDouble("timestamp", (double) date.getTime());
        }catch (Throwable e){
            Log.e(TAG, e.getMessage(), e);
        }


        // 获取定位点的地址信息
        if (result.getAddressDetail() != null) {
            WritableMap geocodeMap = Arguments.createMap();

            String province = result.getAddressDetail().province;
            if (!TextUtils.isEmpty(province)) {
                geocodeMap.putString("province", province);
            }
            String city = result.getAddressDetail().city;
            if (!TextUtils.isEmpty(city)) {
                geocodeMap.putString("city", city);
            }
            String area = result.getAddressDetail().district;
            if (!TextUtils.isEmpty(area)) {
                geocodeMap.putString("district", area);
            }
            String street = result.getAddressDetail().street;
            if (!TextUtils.isEmpty(street)) {
                geocodeMap.putString("streetName", street);
            }
            String streetNumber = result.getAddressDetail().streetNumber;
            if (!TextUtils.isEmpty(streetNumber)) {
                geocodeMap.putString("streetNumber", streetNumber);
            }
            map.putMap("geocode", geocodeMap);
        }
        return map;
    }

    private AtomicBoolean isStartMap = new AtomicBoolean(true);


    public LocationManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXLocationManager";
    }

    /**
     * Below API 23 permissions are granted at install time, so it returns true; from 23 on, both
     * fine and coarse location must be granted, and either one missing gives false.
     */
    private boolean checkPermissions() {
        Context context = getReactApplicationContext().getBaseContext();
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    @ReactMethod
    public void startAccurateBackgroundLocationUpdates(int distanceFilter, int ms) {
        // Shortcut that requests bd09ll coordinates.
        startAccurateBackgroundLocationUpdatesByCoorType(distanceFilter, ms, LocationCoorType.bd09ll.name());
    }

    /**
     * @param coorType gcj02，bd09mc，bd09ll
     */
    @ReactMethod
    public void startAccurateBackgroundLocationUpdatesByCoorType(int distanceFilter, final int ms, String coorType) {
        // A missing permission or an empty coorType throws in non-production builds; in production
        // it is only reported to WmonitorUtils, and the method returns without starting anything.
        if (!checkPermissions()) {
            String msg = "You should request location permission first";
            if (!GlobalEnv.isProduct()) {
                throw new IllegalStateException(msg);
            } else {
                WmonitorUtils.exception(TAG, "background_location", "haven't request permission");
            }
        } else if (TextUtils.isEmpty(coorType)) {
            String msg = "不允许空的coorType";
            if (!GlobalEnv.isProduct()) {
                throw new IllegalArgumentException(msg);
            } else {
                WmonitorUtils.exception(TAG, "background_location", "empty coorType");
            }
        } else {
            Context context = ApplicationUtil.getContext();
            final LocationCoorType coorType1;
            try {
                // valueOf needs the exact constant name, such as "bd09ll", so "bd09" (the SDK
                // string for bd09mc) is rejected; an invalid name throws in every build.
                coorType1 = LocationCoorType.valueOf(coorType);
            } catch (Exception e) {
                throw new IllegalArgumentException("无效的coorType，请检查coorType参数");
            }
            // Time of the latest restart, shared by this start's timer and listener so the
            // listener can log how long the fix took.
            final AtomicLong requestTimeDuration = new AtomicLong();
            if (mLocationClient == null) {
                try {
                    // The client is built once and kept; a failure while creating it is rethrown
                    // unchecked.
                    mLocationClient = LocationClientCreater.newClient(getReactApplicationContext());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            // A new listener is made on every start; the earlier one is taken off the reused client
            // first, so each fix is delivered once.
            if (locationListener != null) {
                mLocationClient.unRegisterLocationListener(locationListener);
            }
            // The listener closes over this start's requestTimeDuration, so a new one is needed on
            // each start.
            locationListener = new BDLocationListener() {
                @Override
                public void onReceiveLocation(final BDLocation bdLocation) {
                    // The SDK callback is moved onto the native-modules queue thread, the same
                    // thread the timer's restarts run on, so the client's stop and restart calls
                    // from here and from the timer do not overlap.
                    getReactApplicationContext().runOnNativeModulesQueueThread(new Runnable() {
                        @Override
                        public void run() {
                            // Drops a fix that arrives after stop has nulled the client.
                            if (mLocationClient != null) {
                                mBDLocation = bdLocation;
                                Log.u(TAG, "Get location " + mBDLocation.getLongitude() + "," + mBDLocation.getLatitude() +
                                        " duration=" + (System.currentTimeMillis() - requestTimeDuration.get()));

                                WritableMap map = locationToMap(mBDLocation);
                                getReactApplicationContext()
                                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                        .emit("RNXLocationDidUpdate", map);

                                // The fix goes on to updateDBLocation, and the client is then
                                // stopped so it stays idle until the timer's next restart.
                                updateDBLocation(bdLocation);
                                mLocationClient.stop();
                            }
                        }
                    });
                }
            };

            mLocationClient.registerLocationListener(locationListener);
            // The scan span uses the same ms period as the timer; GPS and altitude are both
            // requested.
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);
            option.setCoorType(coorType1.getCoorType());
            option.setScanSpan(ms);
            option.setIsNeedAltitude(true);
            mLocationClient.setLocOption(option);
            // Every start replaces the receiver of the previous start.
            registerReceiver();
            {
                // Cancelling the previous timer keeps two restart loops from running at once.
                if (mTimer != null) {
                    mTimer.cancel();
                }
                // ms must be greater than zero: Timer.schedule throws IllegalArgumentException for
                // a period that is not positive, and by then the listener, options and receiver
                // are already set.
                mTimer = new Timer();
                // Delay 0 fires the first restart at once; then it restarts every ms milliseconds.
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        getReactApplicationContext().runOnNativeModulesQueueThread(new Runnable() {
                            @Override
                            public void run() {
                                // Ticks queued before stop took effect find a null client and do
                                // nothing.
                                if (mLocationClient != null) {
                                    mLocationClient.restart();
                                    // The time is taken right after the restart, so the logged
                                    // duration runs from the request to the fix.
                                    requestTimeDuration.set(System.currentTimeMillis());
                                }
                            }
                        });
                    }
                }, 0, ms);
            }
        }
    }

    /**
     * Unregistering first keeps at most one receiver registered. The filter matches only "action."
     * followed by this app's package name, the same action that MapNotificationBroadcastReceiver
     * checks.
     */
    private void registerReceiver() {
        unregisterReceiver();
        IntentFilter intentFilter = new IntentFilter("action." + getReactApplicationContext().getPackageName());
        mMapNotificationBroadcastReceiver = new MapNotificationBroadcastReceiver();
        // From Android 14 a receiver of app broadcasts must say whether other apps may send to it;
        // it stays open to them, as it was before.
        if (Build.VERSION.SDK_INT >= 33) {
            getReactApplicationContext().registerReceiver(mMapNotificationBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            getReactApplicationContext().registerReceiver(mMapNotificationBroadcastReceiver, intentFilter);
        }
    }

    private void unregisterReceiver() {
        if (mMapNotificationBroadcastReceiver != null) {
            getReactApplicationContext().unregisterReceiver(mMapNotificationBroadcastReceiver);
            mMapNotificationBroadcastReceiver = null;
        }
    }

    /**
     * Appends a line with the time, the message and longitude,latitude to location-test-file.log
     * in the app's files dir, and does nothing in production. It is synchronized because the
     * writer and formatter are created lazily and shared.
     */
    private void printBackgroundLog(String s, BDLocation location) {
        if (GlobalEnv.isProduct()) {
            return;
        }
        synchronized (this) {
            if (mWriter == null) {

                try {
                    mWriter = Okio.buffer(Okio.sink(new File(ApplicationUtil.getContext().getFilesDir(), "location-test-file.log")));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // Milliseconds and the zone offset are included so that lines written close
                // together can still be ordered.
                mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSSZ");
            }

            try {
                mWriter.writeUtf8(mSimpleDateFormat.format(new Date()) + " -> " + s + " " + location.getLongitude() + "," + location.getLatitude() + "\n");
                mWriter.flush();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Produces a bd09ll version of the fix for LocationFetcher: a fix already in bd09ll is used as
     * is, and any other fix is copied and converted with CoordinateConverter.
     */
    private void updateDBLocation(BDLocation bdLocation) {
        BDLocation db09llLocation;
        // The comparison uses getCoorType strings, so a bd09mc fix is matched by "bd09".
        if (bdLocation.getCoorType().equals(LocationCoorType.bd09ll.getCoorType())) {
            db09llLocation = bdLocation;
        } else {
            db09llLocation = new BDLocation(bdLocation);
            db09llLocation.setCoorType(LocationCoorType.bd09ll.getCoorType());
            CoordinateConverter converter = new CoordinateConverter();

            if (bdLocation.getCoorType().equals(LocationCoorType.gcj02.getCoorType())) {
                // COMMON is the source type for gcj02 coordinates, and BD09MC is the source type
                // for Baidu's own bd09mc coordinates.
                converter.from(CoordinateConverter.CoordType.COMMON);
            } else if (bdLocation.getCoorType().equals(LocationCoorType.bd09mc.getCoorType())) {
                converter.from(CoordinateConverter.CoordType.BD09MC);
            }
            converter.coord(new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude()));
            LatLng latLng = converter.convert();
            db09llLocation.setLatitude(latLng.latitude);
            db09llLocation.setLongitude(latLng.longitude);

        }

        // A fix of a type LocTypeUtil rejects gets 0,0 as its coordinates. For a bd09ll fix this
        // changes the original object, the same one held in mBDLocation, after it has been
        // emitted.
        if (!LocTypeUtil.canUse(bdLocation.getLocType())) {
            db09llLocation.setLongitude(0);
            db09llLocation.setLatitude(0);
        }

        // The failure logger is called for every fix; whether it records anything is decided
        // inside it.
        LocationExceptionLogger.sendLogWhenLocationFailed("LocationManager", bdLocation);
        LocationFetcher.getInstance(getReactApplicationContext()).updateLocation(db09llLocation);
    }

    /**
     * 返回定位功能的状态，是否打开
     */
    @ReactMethod
    public void getLocationProviderState(Promise promise){
        // Resolves with location, gps and network. location is true when either provider is
        // enabled; for example, gps off and network on gives location true.
        final android.location.LocationManager locationManager = (android.location.LocationManager) getReactApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        WritableMap map = Arguments.createMap();
        boolean gps = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        map.putBoolean("location", gps || network);
        map.putBoolean("gps", gps);
        map.putBoolean("network", network);
        promise.resolve(map);
    }

    /**
     * 跳转到位置信息设置
     */
    @ReactMethod
    public void gotoLocationInfoPage(Promise promise) {
        // Rejects with ERROR_NO_ACTIVITY when no activity is current. Otherwise it resolves with
        // null as soon as the settings screen is started, not when the user comes back.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("ERROR_NO_ACTIVITY", "Cannot find current activity");
        } else {
            try {
                final Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivity(intent);
                promise.resolve(null);
            } catch (Exception e) {
                promise.reject("ERROR_OTHER", e);
            }
        }
    }

    @ReactMethod
    public void stopAccurateBackgroundLocationUpdates() {
        // Only a started module has a non-null listener, so this branch tears down the listener,
        // client and receiver, and the lines after it only cancel a timer if there is one.
        if (locationListener != null) {
            UELogHelper.getInstance(ApplicationUtil.getApplication())
                    .saveLog("RNXLocationManager:stopAccurateBackgroundLocationUpdates");
            mLocationClient.unRegisterLocationListener(locationListener);
            mLocationClient.stop();
            unregisterReceiver();
            locationListener = null;
            // With the client set to null, queued listener and timer runnables skip their work,
            // and the next start creates a new client.
            mLocationClient = null;
        }

        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
    }

    @ReactMethod
    public void startObserving(ReadableMap options) {
    }

    @ReactMethod
    public void stopObserving() {
    }

    /**
     * Holds the parsed observation options: timeout, maximum age, high accuracy, distance filter
     * and the reverse-geocode flag.
     */
    private static class LocationOptions {
        private final long timeout;
        private final double maximumAge;
        private final boolean highAccuracy;
        private final float distanceFilter;
        private final boolean geoCode;

        private LocationOptions(
                long timeout,
                double maximumAge,
                boolean highAccuracy,
                float distanceFilter,
                boolean geoCode) {
            this.timeout = timeout;
            this.maximumAge = maximumAge;
            this.highAccuracy = highAccuracy;
            this.distanceFilter = distanceFilter;
            this.geoCode = geoCode;
        }

        /**
         * Missing keys take defaults: timeout Long.MAX_VALUE, maximumAge infinity, highAccuracy
         * false, distanceFilter 100 metres and geoCode false. Numbers arrive as doubles, so a
         * timeout of 1500.7 is cut to 1500. The geocode flag is read from the key "GeoCode" with a
         * capital G.
         */
        private static LocationOptions fromReactMap(ReadableMap map) {
            long timeout = Long.MAX_VALUE;
            if (map.hasKey("timeout")) {
                timeout = (long) map.getDouble("timeout");
            }
            double maximumAge = Double.POSITIVE_INFINITY;
            if (map.hasKey("maximumAge")) {
                maximumAge = map.getDouble("maximumAge");
            }
            boolean highAccuracy = false;
            if (map.hasKey("enableHighAccuracy")) {
                highAccuracy = map.getBoolean("enableHighAccuracy");
            }
            float distanceFilter = RCT_DEFAULT_LOCATION_ACCURACY;
            if (map.hasKey("distanceFilter")) {
                distanceFilter = (float) map.getDouble("distanceFilter");
            }
            boolean geoCode = false;
            if (map.hasKey("GeoCode")) {
                geoCode = map.getBoolean("GeoCode");
            }
            return new LocationOptions(timeout, maximumAge, highAccuracy, distanceFilter, geoCode);
        }
    }

}
