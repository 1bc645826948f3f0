/*
 * Recognises the device only by a non-empty ro.smartisan.version property, and returns that value
 * unparsed as the UI version.
 */
package com.obdetro.react.utils.rom;

import android.text.TextUtils;

//锤子
public class SmartisanRom extends MoblieRom {
    @Override
    public boolean isMobile() {
        return !TextUtils.isEmpty(getProp("ro.smartisan.version"));
    }

    @Override
    public String getUIVersion() {
        return getProp("ro.smartisan.version");
    }
}
