/*
 * Exposes a React Native module that reports which of four map apps are installed and opens one of
 * them with a route plan. JavaScript calls getInstalledMaps to learn the available names, then
 * openMapForRoutePlan with an options map. That method parses the options into an OpenMapParam and
 * converts coordinates to the GCJ-02 system for every target except BAIDU_MAP_NAME. It then passes
 * the param to the open method that matches mapName, which builds a URI in that app's scheme and
 * starts a VIEW intent from the current activity. The promise settles from the returned error
 * string or from any thrown exception.
 */
package com.obdetro.react.modules.openmap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;

import java.net.URISyntaxException;

/**
 * The module holds no per-call state; each call builds its own OpenMapParam, so calls do not share
 * coordinates.
 */
public class OpenMap extends ReactContextBaseJavaModule {

    /**
     * 百度坐标系
     */
    public final static String COORD_TYPE_BD09LL = "bd09ll";
    /**
     * GCJ坐标系（谷歌、高德等）
     */
    public final static String COORD_TYPE_GCJ02 = "gcj02";

    /**
     * WGS84坐标系（gps硬件等）
     */
    public final static String COORD_TYPE_WGS84 = "wgs84";

    /**
     * Package ids are checked by isPackageAvilible, and each one pairs with the display name below
     * that JavaScript sends back as mapName.
     */
    private static String BAIDU_MAP_PACKAGE_ID = "com.baidu.BaiduMap";
    private static String AUTONAVI_PACKAGE_ID = "com.autonavi.minimap";
    private static String GOOGLE_MAP_PACKAGE_ID = "com.google.android.apps.maps";
    private static String QQ_MAP_PACKAGE_ID = "com.tencent.map";

    /**
     * These names are the only strings getInstalledMaps returns and the only mapName values
     * openMapForRoutePlan dispatches on, compared case-insensitively.
     */
    private static String BAIDU_MAP_NAME = "BaiduMap";
    private static String AUTONAVI_NAME = "AutoNaviMap";
    private static String GOOGLE_MAP_NAME = "GoogleMap";
    private static String QQ_MAP_NAME = "QQMap";

    //出行方式
    private static String NAVI_MODE_DRIVING = "driving";
    /**
     * Travel modes arrive from JavaScript in param.type, and each open method maps them to its own
     * query values.
     */
    private static String NAVI_MODE_WALKING = "walking";
    private static String NAVI_MODE_TRSNSIT = "transit";
    private static String NAVI_MODE_RIDING = "riding";
    private static String NAVI_MODE_RIDING_BIKE = "bike";
    private static String NAVI_MODE_RIDING_ELEBIKE = "elebike";

    /**
     * When an origin or destination name equals this text, each builder treats it as the device's
     * current position instead of a named place.
     */
    private static String MY_LOCATION = "我的位置";


    /**
     * Checks installation by asking PackageManager for the application info; a
     * NameNotFoundException means the package is absent, so it returns false.
     */
    private boolean isPackageAvilible(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        try {
            packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public OpenMap(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * 获取用户已安装的地图软件列表
     */
    @ReactMethod
    public void getInstalledMaps(Promise promise) {
        // Names are pushed in a fixed order (Baidu, AutoNavi, Google, QQ), and an empty array is
        // resolved when none are installed.
        WritableArray result = Arguments.createArray();

        final Context context = getReactApplicationContext().getApplicationContext();
        if (isPackageAvilible(context, BAIDU_MAP_PACKAGE_ID)) {
            result.pushString(BAIDU_MAP_NAME);
        }
        if (isPackageAvilible(context, AUTONAVI_PACKAGE_ID)) {
            result.pushString(AUTONAVI_NAME);
        }
        if (isPackageAvilible(context, GOOGLE_MAP_PACKAGE_ID)) {
            result.pushString(GOOGLE_MAP_NAME);
        }
        if (isPackageAvilible(context, QQ_MAP_PACKAGE_ID)) {
            result.pushString(QQ_MAP_NAME);
        }

        promise.resolve(result);
    }

    /**
     * Resolves with an empty string on success and rejects with code "-1" and the error text
     * otherwise; a mapName matching none of the four names resolves without opening anything.
     */
    @ReactMethod
    public void openMapForRoutePlan(ReadableMap map, Promise promise) {
        OpenMapParam param = new OpenMapParam();
        param.parse(map);

        // Stays null unless an open method returns a message or an exception is caught, so null
        // means success.
        String errorMsg = null;
        try {
            // Conversion is skipped for the BAIDU_MAP_NAME target, which receives coord_type
            // instead, and skipped when the input is already gcj02. For example, coordType
            // "bd09ll" with "GoogleMap" calls convertCoord(true), and "wgs84" calls
            // convertCoord(false).
            if (!param.mapName.equalsIgnoreCase(BAIDU_MAP_NAME)  && !COORD_TYPE_GCJ02.equalsIgnoreCase(param.coordType)) {
                // Any coordType other than wgs84 is treated as BD-09 here, including the default
                // bd09ll set by OpenMapParam.
                param.convertCoord(!COORD_TYPE_WGS84.equalsIgnoreCase(param.coordType));
            }

            if (param.mapName.equalsIgnoreCase(BAIDU_MAP_NAME)) {
                errorMsg = openBaiduMap(param);
            } else if (param.mapName.equalsIgnoreCase(AUTONAVI_NAME)) {
                errorMsg = openAutonaviMap(param);
            } else if (param.mapName.equalsIgnoreCase(GOOGLE_MAP_NAME)) {
                errorMsg = openGoogleMap(param);
            } else if (param.mapName.equalsIgnoreCase(QQ_MAP_NAME)) {
                errorMsg = openQQMap(param);
            }
        } catch (Throwable t) {
            // Catching Throwable also covers failures from startActivity, such as no app handling
            // the intent, so JavaScript gets a rejection instead of a crash.
            errorMsg = t.getMessage();
        }


        if (errorMsg != null) {
            promise.reject("-1", errorMsg);
        } else {
            promise.resolve("");
        }

    }


    /**
     * Builds a baidumap direction URI with mode, origin, destination and coord_type. The
     * coordinates are left unconverted because the coord_type parameter tells the app their
     * system.
     */
    private String openBaiduMap(OpenMapParam param) throws URISyntaxException {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("baidumap").appendPath("map").appendPath("direction");

        // A missing type falls back to driving; any other string is passed through unchanged.
        if (param.type != null) {
            builder.appendQueryParameter("mode", param.type);
        } else {
            builder.appendQueryParameter("mode",NAVI_MODE_DRIVING);
        }

        //指定起点和终点
        String origin = generateBaiduLocationQueryParamete(param.origin, param.originCoor);
        String destination = generateBaiduLocationQueryParamete(param.destinaion, param.destinaionCoor);
        builder.appendQueryParameter("origin", origin);
        builder.appendQueryParameter("destination", destination);

        //指定坐标系
        builder.appendQueryParameter("coord_type", param.coordType);

        String uriString = builder.build().toString();
        // With no authority set, the built string has a single slash after the scheme; this
        // rewrite gives the double-slash form, so "map" reads as the host.
        uriString = uriString.replace("baidumap:/", "baidumap://");

        Uri uri = Uri.parse(uriString);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // The intent starts from the current foreground activity, so this needs the React app to
        // have one when called.
        Activity activity = getReactApplicationContext().getCurrentActivity();
        activity.startActivity(intent);

        return null;
    }

    /**
     * Formats one endpoint for the Baidu URI. For example, name "A" with (30.1, 120.2) gives
     * "latlng:30.1,120.2|name:A", the coordinate alone gives "30.1,120.2", and neither gives "".
     */
    private String generateBaiduLocationQueryParamete(String name, Cooridinates coor) {
        // The current-position text wins over any coordinate given with it.
        if (!TextUtils.isEmpty(name) && MY_LOCATION.equalsIgnoreCase(name)) {
            return MY_LOCATION;
        }


        // A coordinate counts only when isVaild holds; otherwise the method falls through to the
        // name-only case.
        if (coor != null && coor.isVaild() && !TextUtils.isEmpty(name)) {   // 坐标和名字都有
            return "latlng:" + coor.getLatitude() + "," + coor.getLongitude() + "|name:" + name;
        } else if (coor != null && coor.isVaild()) {   //只有坐标
            return coor.getLatitude() + "," + coor.getLongitude();
        } else if (!TextUtils.isEmpty(name)) {   //只有名字
            return name;
        }

        return "";
    }

    /**
     * Builds an amapuri route/plan URI with start and end names and coordinates (already converted
     * to GCJ-02), a numeric travel mode and a fixed dev parameter.
     */
    private String openAutonaviMap(OpenMapParam param) throws URISyntaxException {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("amapuri").path("route/plan");

        //设置起点
        if (!TextUtils.isEmpty(param.origin) && MY_LOCATION.equalsIgnoreCase(param.origin)) {
            builder.appendQueryParameter("sname", MY_LOCATION);
        } else {
            if (!TextUtils.isEmpty(param.origin)) {
                builder.appendQueryParameter("sname", param.origin);
            }
            if (param.originCoor != null && param.originCoor.isVaild()) {
                builder.appendQueryParameter("slat", Double.valueOf(param.originCoor.getLatitude()).toString());
                builder.appendQueryParameter("slon", Double.valueOf(param.originCoor.getLongitude()).toString());
            }
        }
        //设置终点
        if (!TextUtils.isEmpty(param.destinaion)) {
            builder.appendQueryParameter("dname", param.destinaion);
        }
        if (param.destinaionCoor != null && param.destinaionCoor.isVaild()) {
            builder.appendQueryParameter("dlat", Double.valueOf(param.destinaionCoor.getLatitude()).toString());
            builder.appendQueryParameter("dlon", Double.valueOf(param.destinaionCoor.getLongitude()).toString());
        }

        // Travel modes map to t: walking to 2, transit to 1, riding to 3, and anything else,
        // including a null type, to 0.
        if (NAVI_MODE_WALKING.equalsIgnoreCase(param.type)) {
            builder.appendQueryParameter("t", "2");
        } else if (NAVI_MODE_TRSNSIT.equalsIgnoreCase(param.type)) {
            builder.appendQueryParameter("t", "1");
        } else if (NAVI_MODE_RIDING.equalsIgnoreCase(param.type)) {
            // rideType is added only in riding mode and only for bike or elebike; other values add
            // nothing.
            builder.appendQueryParameter("t", "3");
            if (param.rideType != null) {
                if (param.rideType.equalsIgnoreCase(NAVI_MODE_RIDING_BIKE)) {
                    builder.appendQueryParameter("rideType", "bike");
                } else if (param.rideType.equalsIgnoreCase(NAVI_MODE_RIDING_ELEBIKE)) {
                    builder.appendQueryParameter("rideType", "elebike");
                }
            }
        } else {
            builder.appendQueryParameter("t", "0");
        }

        builder.appendQueryParameter("dev", "0");
        String uriString = builder.build().toString();
        // Same single-slash rewrite as the Baidu URI, turning "route" into the host part.
        uriString = uriString.replace("amapuri:/", "amapuri://");

        Uri uri = Uri.parse(uriString);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Restricting the intent to AUTONAVI_PACKAGE_ID means only that app may handle it; if it
        // is absent, startActivity throws and the call rejects.
        intent.setPackage(AUTONAVI_PACKAGE_ID);

        Activity activity = getReactApplicationContext().getCurrentActivity();
        activity.startActivity(intent);

        return null;
    }

    /**
     * Builds an http maps.google.com/maps URL with saddr and daddr, which a browser or any app
     * claiming the link can open.
     */
    private String openGoogleMap(OpenMapParam param) throws URISyntaxException {
        String origin = generateGoogleLocationQueryParamete(param.origin, param.originCoor);
        String destination = generateGoogleLocationQueryParamete(param.destinaion, param.destinaionCoor);

        Uri.Builder builder = new Uri.Builder()
                .scheme("http")
                .authority("maps.google.com")
                .appendPath("maps")
                .appendQueryParameter("saddr", origin)
                .appendQueryParameter("daddr", destination);

        // Walking uses the mode key, and the other modes use directionsmode, with driving as the
        // default for null or unknown types.
        if (NAVI_MODE_WALKING.equalsIgnoreCase(param.type)) {
            builder.appendQueryParameter("mode", "w");
        } else if (NAVI_MODE_TRSNSIT.equalsIgnoreCase(param.type)) {
            builder.appendQueryParameter("directionsmode", "transit");
        } else if (NAVI_MODE_RIDING.equalsIgnoreCase(param.type)) {
            builder.appendQueryParameter("directionsmode", "bicycling");
        } else {
            builder.appendQueryParameter("directionsmode", "driving");
        }

        Uri uri = builder.build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        Activity activity = getReactApplicationContext().getCurrentActivity();
        activity.startActivity(intent);

        return null;
    }

    /**
     * Returns "lat,lng" when the coordinate is valid; otherwise it returns the name with spaces
     * turned into '+', or "".
     */
    private String generateGoogleLocationQueryParamete(String name, Cooridinates coor) {
        // An empty saddr leaves the start point to the handling app, which stands in for the
        // current position.
        if (!TextUtils.isEmpty(name) && MY_LOCATION.equalsIgnoreCase(name)) {
            return "";
        }

        if (coor != null && coor.isVaild()) {   //有坐标
            return coor.getLatitude() + "," + coor.getLongitude();
        } else if (!TextUtils.isEmpty(name)) {  //没有坐标但是名字有
            return name.replace(' ', '+');
        }

        return "";
    }

    /**
     * Builds a qqmap routeplan URI with names, coordinate strings and a referer, always returning
     * null so only exceptions signal failure.
     */
    private String openQQMap(OpenMapParam param) {
        // The current-position text becomes an empty from value; any other origin, including null,
        // is passed as given.
        String from = MY_LOCATION.equalsIgnoreCase(param.origin) ? "" : param.origin;
        String to = param.destinaion;
        // Any non-null coordinate is formatted as "lat,lng" here, without the isVaild check the
        // other builders use.
        String originCoord = (param.originCoor != null)
                ? (param.originCoor.getLatitude() + "," + param.originCoor.getLongitude()) : "";
        String destinationCoord = (param.destinaionCoor != null)
                ? (param.destinaionCoor.getLatitude() + "," + param.destinaionCoor.getLongitude()) : "";


        Uri.Builder builder = (new Uri.Builder())
                .scheme("qqmap")
                .authority("map").appendPath("routeplan");

        builder.appendQueryParameter("from", from);
        builder.appendQueryParameter("fromcoord", originCoord);
        builder.appendQueryParameter("to", to);
        builder.appendQueryParameter("tocoord", destinationCoord);
        // The referer is this application's own package name, read through ApplicationUtil.
        builder.appendQueryParameter("referer", ApplicationUtil.getApplication().getApplicationInfo().packageName);


        // A null or unknown type adds no type parameter at all, unlike the other builders, which
        // fall back to driving.
        if (NAVI_MODE_DRIVING.equalsIgnoreCase(param.type)) {
            builder.appendQueryParameter("type", "drive");
        } else if (NAVI_MODE_WALKING.equalsIgnoreCase(param.type)) {
            builder.appendQueryParameter("type", "walk");
        } else if (NAVI_MODE_TRSNSIT.equalsIgnoreCase(param.type)) {
            builder.appendQueryParameter("type", "bus");
        } else if (NAVI_MODE_RIDING.equalsIgnoreCase(param.type)) {
            builder.appendQueryParameter("type", "bike");
        }

        Uri uri = builder.build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);


        Activity activity = getReactApplicationContext().getCurrentActivity();
        activity.startActivity(intent);

        return null;
    }

    @Override
    public String getName() {
        // JavaScript looks this module up by this exact name in NativeModules.
        return "RNXOpenMapManager";
    }


    /**
     * Mutable latitude/longitude pair; the conversion methods overwrite the fields in place, so
     * each instance must be converted at most once.
     */
    private class Cooridinates {
        private double latitude = 0;    //纬度
        private double longitude = 0;   //经度

        Cooridinates(double lat, double lng) {
            this.latitude = lat;
            this.longitude = lng;
        }

        double getLatitude() {
            return latitude;
        }

        double getLongitude() {
            return longitude;
        }

        /**
         * Only strictly positive latitude and longitude count, so the default (0, 0) is always
         * invalid.
         */
        boolean isVaild() {
            return latitude > 0 && longitude > 0;
        }

        //百度坐标系转换为 GCJ-02 坐标系
        private void BDToGCJ() {
            // Results are written back to longitude and latitude, replacing the input values.
            double x = longitude - 0.0065, y = latitude - 0.006;
            double z = Math.sqrt(x * x + y * y) - Math.sin(y * 52.35987755982988) * 0.00002;
            double theta = Math.atan2(y, x) - Math.cos(x * 52.35987755982988) * 0.000003;
            longitude = z * Math.cos(theta);
            latitude = z * Math.sin(theta);
        }

        //WGS-84坐标转GCJ-02（火星坐标系）
        private void WGS84ToGCJ() {
            // GPSUtil returns latitude at index 0 and longitude at index 1, matching the argument
            // order.
            double gps[] = GPSUtil.gps84_To_Gcj02(latitude, longitude);
            latitude = gps[0];
            longitude = gps[1];
        }
    }

    // 从 JS 传入的参数中解析出路线规划所需的字段，先判断类型再取值
    private class OpenMapParam {
        /**
         * Fields keep their defaults when a key is missing or has the wrong JavaScript type.
         */
        Cooridinates originCoor = null;         //起点坐标
        String origin = null;                   //起点标题
        Cooridinates destinaionCoor = null;
        String destinaion = null;               //终点标题
        String mapName = null;                  //调用地图

        String rideType = null;                 //骑行方式，目前电动车和自行车
        public String type = null;              //出行方式：driving 驾车，walking 步行，transit 公交，riding 骑行

        /**
         * Defaults to the BD-09 system, so callers that omit coordType get Baidu-to-GCJ conversion
         * for non-Baidu targets.
         */
        public String coordType = COORD_TYPE_BD09LL;

        /**
         * Each key is read only when it exists with the expected type, since ReadableMap getters
         * throw on a type mismatch. The key names, including "destinaion", must match the
         * JavaScript object exactly.
         */
        public void parse (ReadableMap  map) {
            if (map.hasKey("mapName") && ReadableType.String == map.getType("mapName")) {
                this.mapName = map.getString("mapName");
            }
            if (map.hasKey("type") && ReadableType.String == map.getType("type")) {
                this.type = map.getString("type");
            }
            if (map.hasKey("origin") && ReadableType.String == map.getType("origin")) {
                this.origin = map.getString("origin");
            }
            if (map.hasKey("originCoor") && ReadableType.Map == map.getType("originCoor")) {
                ReadableMap coor = map.getMap("originCoor");
                originCoor = convertReadableMapToMap(coor);
            }
            if (map.hasKey("destinaion") && ReadableType.String == map.getType("destinaion")) {
                this.destinaion = map.getString("destinaion");
            }
            if (map.hasKey("destinaionCoor") && ReadableType.Map == map.getType("destinaionCoor")) {
                ReadableMap coor = map.getMap("destinaionCoor");
                destinaionCoor = convertReadableMapToMap(coor);
            }
            if (map.hasKey("rideType") && ReadableType.String == map.getType("rideType")) {
                this.rideType = map.getString("rideType");
            }
            if (map.hasKey("coordType") && ReadableType.String == map.getType("coordType")) {
                this.coordType = map.getString("coordType");
            }
        }

        // lat/lng 可以是数字或字符串
        private Cooridinates convertReadableMapToMap(ReadableMap readableMap){
            // Returns null when either key is missing or a string value fails to parse as a
            // double, so a bad coordinate counts as absent instead of failing the call.
            try {
                if (readableMap.hasKey("lat") && readableMap.hasKey("lng")) {
                    // Numbers are read directly, and any other type is read as a string and
                    // parsed, so "30.5" and 30.5 give the same value.
                    double latValue = (ReadableType.Number == readableMap.getType("lat")) ? readableMap.getDouble("lat") : Double.valueOf(readableMap.getString("lat"));
                    double lngValue = (ReadableType.Number == readableMap.getType("lng")) ? readableMap.getDouble("lng") : Double.valueOf(readableMap.getString("lng"));
                    return new Cooridinates(latValue,lngValue);
                }
            } catch (Throwable e) {
                Log.e("evsafen","convertReadableMapToMap error",e);
            }
            return null;
        }

        //各地图应用坐标系有差别，统一调整到GCJ坐标系
        private void convertCoord(boolean isBaidu) {
            // Only valid coordinates are converted; null or non-positive ones are left untouched
            // and are later ignored by the Baidu, AutoNavi and Google builders.
            if (originCoor != null && originCoor.isVaild()) {
                if (isBaidu) {      //如果是百度坐标
                    originCoor.BDToGCJ();
                } else {            //否则是wgs84
                    originCoor.WGS84ToGCJ();
                }
            }

            if (destinaionCoor != null && destinaionCoor.isVaild()) {
                if (isBaidu) {
                    destinaionCoor.BDToGCJ();
                } else {
                    destinaionCoor.WGS84ToGCJ();
                }
            }
        }
    }

}
