/*
 * Turns a failed Baidu location result into a JSON error report and saves it through UELogHelper,
 * throttled by a static counter. A usable location type produces no report. For an unusable one, a
 * LocationException is filled with the type code, its names from LocTypeUtil, permission state,
 * enabled providers and network type, then serialized with the shared ObjectMapper. A null
 * BDLocation produces a fixed message instead. Each non-empty report advances the counter, and
 * only the 1st, 5th and 10th are saved.
 */
package com.evsafen.sdk.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.sdk.LocTypeUtil;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.NetworkUtils;
import com.evsafen.sdk.utils.ObjectMapperProvider;
import com.evsafen.sdk.utils.PermissionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 定位失败时的错误信息上报
 */
public class LocationExceptionLogger {

    private static final String TAG = "LocationExceptionLogger";

    /**
     * Counts reports over the process lifetime and is never reset, so after the tenth report no
     * further ones are saved.
     */
    private static int counter = 0;

    public static void sendLogWhenLocationFailed(String module, BDLocation bdLocation) {
        String locExceptionString = "";
        if (bdLocation == null) {
             // A null result is reported too and counts toward the throttle like any other
             // failure.
             locExceptionString = "bdlocation is null";
        } else {
            int locType = bdLocation.getLocType();
            // Usable types leave the string empty, which skips both counting and saving.
            if (!LocTypeUtil.canUse(locType)) {
                // 有错误类型
                LocationException locException = new LocationException();
                locException.module = module;
                locException.code = locType;
                locException.enName = LocTypeUtil.enName(locType);
                locException.description = LocTypeUtil.cnDesc(locType);
                locException.isNetworkPermissionGranted = PermissionManager.getInstance().checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
                locException.isLocationPermissionGranted = PermissionManager.getInstance().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                // Location permission counts as granted if either fine or coarse location is held.
                locException.isLocationPermissionGranted = (locException.isLocationPermissionGranted || PermissionManager.getInstance().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                locException.avaliableProvider = getAvaliableProviders(ApplicationUtil.getApplication());
                locException.currentNetwork = NetworkUtils.getCurrentNetType(ApplicationUtil.getApplication());
                ObjectMapper objectMapper = ObjectMapperProvider.getObjectMapper();
                try {
                    locExceptionString = objectMapper.writeValueAsString(locException);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                    // On a serialization failure the error message itself is saved as the report,
                    // so the failure still counts.
                    locExceptionString = "convert LocationException to json fire exception:" + e.getMessage();
                }
            }

        }
        if (!TextUtils.isEmpty(locExceptionString)) {
            // Only a counter of 1, 5 or 10 is saved; e.g. the 2nd through 4th reports and every
            // report past the 10th return early.
            counter += 1;
            // 只在第1、5、10次失败时记录
            if (counter != 1 && counter != 5 && counter != 10) {
                return;
            }
            Log.d(TAG, "count:" + counter);
            UELogHelper.getInstance(ApplicationUtil.getApplication()).saveLog(TAG, locExceptionString);
        }
    }

    /**
     * 获得当前可用的定位服务
     */
    private static String getAvaliableProviders(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> allProviders = locationManager.getAllProviders();
        // With no providers at all the result is "none".
        if (allProviders == null || allProviders.size() <= 0) {
            return "none";
        }
        List<String> strings = new ArrayList<>();
        for (String provider : allProviders) {
            if (locationManager.isProviderEnabled(provider)) {
                strings.add(provider);
            }
        }
        // Names of enabled providers are appended with no separator, e.g. gps and network give
        // "gpsnetwork"; if none is enabled the initial "none" stays.
        StringBuilder stringBuilder = new StringBuilder("none");
        if (strings.size() > 0) {
            stringBuilder.delete(0, stringBuilder.length());
            for (String str : strings) {
                stringBuilder.append(str);
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Report payload whose public fields become the JSON properties under Jackson's default field
     * visibility; module is the caller's tag as passed in.
     */
    private static class LocationException {
        public String module;
        public int code;
        public String enName;
        public String description;
        public boolean isNetworkPermissionGranted;
        public boolean isLocationPermissionGranted;
        public String avaliableProvider;
        public String currentNetwork;
    }

}
