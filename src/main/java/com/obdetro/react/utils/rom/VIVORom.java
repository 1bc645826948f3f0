package com.obdetro.react.utils.rom;

import android.os.Build;
import android.text.TextUtils;

//vivo
public class VIVORom extends MoblieRom {

    public VIVORom() {
        TAG = "VIVORom";
    }

    @Override
    public boolean isMobile() {
        // The brand comparison ignores case (Build.BRAND is "Xiaomi", "OPPO", "vivo"...).
        return !TextUtils.isEmpty(getProp("ro.vivo.os.version")) || MobileEnum.VIVO.getName().equalsIgnoreCase(Build.BRAND);
    }

    @Override
    public String getUIVersion() {
        // Returns the full raw value without extracting the leading digits as other detectors do.
        return getProp("ro.vivo.os.version");
    }
}
