/*
 * Maps location type codes reported by the com.baidu.location SDK to a name, an English and a
 * Chinese description, and a usable flag. The static SparseArray is filled once when the class
 * loads and holds one Config per registered code. Each lookup method falls back to DEFAULT (code
 * 0, not usable) when the code is absent, so no lookup returns null. cleanLLIfInvalid uses canUse
 * to zero the coordinates of a location whose type is not marked usable.
 */
package com.evsafen.sdk;

import android.util.SparseArray;

import com.baidu.location.BDLocation;

public class LocTypeUtil {
    /**
     * Returned for any code missing from map; its canUse is false, so every unknown code counts as
     * unusable.
     */
    private static Config DEFAULT = new Config(0,
            "UNKNOWN", "UNKNOWN", "无效定位结果，一般由于定位SDK内部逻辑异常时出现", false);
    /**
     * Keyed by the numeric locType and written only in the static block below; the lookup methods
     * only read it.
     */
    private static SparseArray<Config> map = new SparseArray<>();

    static {
        // Only codes 61, 65, 66 and 161 are registered with canUse true; every other registered
        // code, like DEFAULT, is false.
        map.put(63, new Config(63,
                "TypeNetWorkException", "Offline location failed, please check the net (wifi/cell)!",
                "网络连接失败，一般由于手机无有效网络连接导致，请检查手机是否能够正常上网", false));
        map.put(62, new Config(62,
                "TypeCriteriaException", "Location failed beacuse we can not get any loc information!",
                "无法定位结果，一般由于定位SDK内部检测到没有有效的定位依据，比如在飞行模式下就会返回该定位类型， " +
                        "一般关闭飞行模式或者打开wifi就可以再次定位成功", false));
        map.put(67, new Config(67,
                "TypeOffLineLocationFail", "Offline location failed, please check the net (wifi/cell)!",
                "离线定位失败结果 ，一般由于手机网络不通，会请求定位SDK内部的离线定位策略但失败了，这种定位也属于无效的定位结果", false));
        map.put(68, new Config(68,
                "TypeOffLineLocationNetworkFail",
                "OffLine location network failed, please check the net (wifi/cell)",
                "离线定位成功结果 ，已取消", false));
        map.put(167, new Config(167, "TypeServerError",
                "NetWork location failed because baidu location service can not caculate the location!",
                "server定位失败，没有对应的位置信息", false));
        map.put(162, new Config(162,
                "TypeServerDecryptError", "NetWork location failed because baidu location service can " +
                "not decrypt the request query, please check the so file !",
                "server解密定位请求失败，请检查SO文件是否加载正常", false));
        map.put(505, new Config(505,
                "TypeServerCheckKeyError", "NetWork location failed because baidu location service " +
                "check the key is unlegal, please check the key in AndroidManifest.xml !",
                "server校验KEY失败，请确认KEY合法", false));
        map.put(61, new Config(61,
                "TypeGpsLocation", "GPS location successful!", "GPS定位", true));
        map.put(65, new Config(65,
                "TypeCacheLocation", "cache successful!", "缓存定位", true));
        map.put(66, new Config(66,
                "TypeOffLineLocation", "Offline location successful!", "离线定位", true));
        map.put(161, new Config(161,
                "TypeNetWorkLocation", "NetWork location successful!", "网络定位", true));
    }

    public static String enDesc(int locType) {
        Config config = map.get(locType);
        // For example, enDesc(161) gives the network-success text, while enDesc(999) has no entry
        // and gives DEFAULT's "UNKNOWN".
        return (config == null ? DEFAULT : config).enDesc;
    }

    public static String cnDesc(int locType) {
        Config config = map.get(locType);
        return (config == null ? DEFAULT : config).cnDesc;
    }

    /**
     * Decides whether a fix has usable coordinates; an unregistered code such as 0 returns false
     * through DEFAULT.
     */
    public static boolean canUse(int locType) {
        Config config = map.get(locType);
        return (config == null ? DEFAULT : config).canUse;
    }

    public static String enName(int locType){
        Config config = map.get(locType);
        return (config == null ? DEFAULT : config).enName;

    }

    /**
     * Changes the location in place: type 62 sets latitude and longitude to 0.0, while 61 leaves
     * them untouched; a null location is ignored.
     */
    public static void cleanLLIfInvalid(BDLocation location) {
        if (location == null) {
            return;
        }
        if (canUse(location.getLocType())) {
            return;
        }
        location.setLatitude(0.0);
        location.setLongitude(0.0);
    }

    /**
     * Immutable entry for one code, built only inside this class.
     */
    private static class Config {
        public final int type;

        public final String enName;

        public final String enDesc;

        public final String cnDesc;

        public final boolean canUse;

        private Config(int type, String enName, String enDesc, String cnDesc, boolean canUse) {
            this.type = type;
            this.enName = enName;
            this.enDesc = enDesc;
            this.cnDesc = cnDesc;
            this.canUse = canUse;
        }

    }
}
