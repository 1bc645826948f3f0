package com.obdetro.react.utils.rom;

import android.os.Build;
import android.text.TextUtils;

//荣耀
public class HonorRom extends HuaWeiRom {

    public HonorRom() {
        TAG = "HonorRom";
    }

    /**
     * 判断是否运行在荣耀UI 该方法会有些延迟
     */
    @Override
    public boolean isMobile() {
        // An emui property matches both this and HuaWeiRom. The contains check compares "honor"
        // against Build.BRAND, so any brand that is a substring of it (including an empty brand)
        // matches too.
        return !TextUtils.isEmpty(getProp("ro.build.version.emui"))
                || MobileEnum.Honor.getName().contains(Build.BRAND);
    }

}
