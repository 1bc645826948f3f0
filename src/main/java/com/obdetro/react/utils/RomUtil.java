/*
 * Detects the device's ROM family and reads Android system properties. One detector per supported
 * brand is built once into a static map. getUIVersion turns a brand name into an enum key and asks
 * that brand's detector. getBrand asks each detector in turn whether it accepts the running
 * device. The property readers run the getprop shell command and parse its text output, either for
 * one property or for the whole listing.
 */
package com.obdetro.react.utils;

import android.text.TextUtils;

import com.facebook.rn30.react.common.MapBuilder;
import com.obdetro.react.utils.rom.HonorRom;
import com.obdetro.react.utils.rom.HuaWeiRom;
import com.obdetro.react.utils.rom.MobileEnum;
import com.obdetro.react.utils.rom.MoblieRom;
import com.obdetro.react.utils.rom.OPPORom;
import com.obdetro.react.utils.rom.VIVORom;
import com.obdetro.react.utils.rom.XiaoMiRom;
import com.evsafen.sdk.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RomUtil {

    /**
     * Holds one detector each for Huawei, Honor, Xiaomi, vivo and OPPO; other enum values, such as
     * MEIZU or SAMSUNG, have no entry.
     */
    private static HashMap<MobileEnum,MoblieRom> sMoblieRomMap = new HashMap<>(5);
    private static final String TAG = "RomUtil";

    /**
     * Matches a getprop listing line of the form [name]: [value]. The lazy groups stop at the
     * first closing bracket, so [ro.product.brand]: [xiaomi] gives group 1 ro.product.brand and
     * group 2 xiaomi.
     */
    private static Pattern pattern = Pattern.compile("\\[(.*?)]:\\s*\\[(.*?)]");


    static {
        sMoblieRomMap.put(MobileEnum.HUAWEI,new HuaWeiRom());
        sMoblieRomMap.put(MobileEnum.Honor,new HonorRom());
        sMoblieRomMap.put(MobileEnum.XIAOMI,new XiaoMiRom());
        sMoblieRomMap.put(MobileEnum.VIVO,new VIVORom());
        sMoblieRomMap.put(MobileEnum.OPPO,new OPPORom());
    }

    /**
     * 根据传入的品牌名称获取ui版本
     * @param name 品牌名称
     * @return ui版本，不支持的品牌返回null
     */
    public static String getUIVersion(String name) {
        if(name == null) {
            return null;
        }
        // The name is matched without regard to case, so "Xiaomi" gives XIAOMI. "meizu" gives
        // MEIZU, which has no detector, so the check below returns null.
        MobileEnum rom = MobileEnum.getMobileEnum(name);
        MoblieRom moblieRom = sMoblieRomMap.get(rom);
        if(moblieRom == null) {
            return null;
        }
        return moblieRom.getUIVersion();
    }

    /**
     * 获取设备的品牌
     */
    public static MobileEnum getBrand() {
        // At most one of the Huawei and Honor detectors accepts a device, so the map's order
        // does not matter.
        for(Map.Entry<MobileEnum,MoblieRom> rom : sMoblieRomMap.entrySet()) {
            // Each detector check may run getprop, so this loop can start several processes before
            // it returns.
            if(rom.getValue().isMobile()) {
                return rom.getKey();
            }
        }
        return null;
    }


    /**
     * 获取系统属性，属性为空时使用默认值
     * @param key 属性名
     * @param defVal 默认值
     */
    public static Map getProp(String key,String defVal) {
        // A null value and an empty value both fall back to defVal; the result is a map holding
        // just this one key.
        String value = getProp(key);
        if(TextUtils.isEmpty(value)) {
           return MapBuilder.of(key,defVal);
        }
        return MapBuilder.of(key,value);
    }

    public static Map<String,String> getAllProps() {
        Map<String, String> map = new HashMap<>();
        BufferedReader reader = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop");
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                Matcher m = pattern.matcher(line);
                // Lines that don't match are skipped, and a repeated name keeps its last value.
                if (m.find()) {
                    map.put(m.group(1), m.group(2));
                }
            }
            reader.close();
        } catch (Exception e) {
            // Any failure while starting or reading the command yields null rather than a partial
            // map; the finally block still closes the reader.
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.u("com.error.rom.util",e.toString());
                }
            }
        }
        return map;
    }



    /**
     * 获取系统属性
     */
    public static String getProp(String propName) {
        String line;
        BufferedReader input = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            // Only the first output line is kept; readLine gives null if the command printed
            // nothing.
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            Log.e(TAG,
                    "Unable to read prop " + propName, ex);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
					Log.u("com.error.rom.util",e.toString());
                }
            }
        }
        return line;
    }
}
