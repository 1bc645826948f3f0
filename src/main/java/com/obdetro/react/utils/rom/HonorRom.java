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
        // Honor devices may carry the emui property as Huawei ones do, so only the brand tells.
        return MobileEnum.Honor.getName().equalsIgnoreCase(Build.BRAND);
    }

}
