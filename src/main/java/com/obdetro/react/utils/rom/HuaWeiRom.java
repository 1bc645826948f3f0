/*
 * Recognises Huawei devices and reads their EMUI version from the ro.build.version.emui property.
 * isMobile accepts a huawei brand, or an emui property on any brand other than honor.
 */
package com.obdetro.react.utils.rom;

import android.os.Build;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//华为
public class HuaWeiRom extends MoblieRom {

    public HuaWeiRom() {
        TAG = "HuaWeiRom";
    }

    /**
     * 判断是否运行在华为UI 该方法会有些延迟
     */
    @Override
    public boolean isMobile() {
        // An emui property also marks Honor devices, which HonorRom tells by their brand.
        return !TextUtils.isEmpty(getProp("ro.build.version.emui")) && !MobileEnum.Honor.getName().equalsIgnoreCase(Build.BRAND)
                || MobileEnum.HUAWEI.getName().equalsIgnoreCase(Build.BRAND);
    }


    /**
     * 获取华为的uiversion
     */
    public String getUIVersion() {

        //先空判断，部分设备可能不存在该属性
        String emui = getProp("ro.build.version.emui");
        if (TextUtils.isEmpty(emui)) {
            return null;
        }
        // Keeps only the first run of digits, so a value such as EmotionUI_10.1.0 gives "10"; a
        // value with no digit gives null.
        Pattern p = Pattern.compile("(\\d+)");
        Matcher m = p.matcher(emui);
        if (m.find()) {
            String ver = m.group(1);
            return ver;
        }
        return null;
    }
}
