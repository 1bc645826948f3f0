/*
 * Recognises Xiaomi devices by the ro.miui.ui.version.name property or the Xiaomi brand, and reads
 * the UI version from that property.
 */
package com.obdetro.react.utils.rom;

import android.os.Build;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//小米
public class XiaoMiRom extends MoblieRom {

    public XiaoMiRom() {
        TAG = "XiaoMiRom";
    }

    @Override
    public boolean isMobile() {
        // The brand comparison ignores case (Build.BRAND is "Xiaomi", "OPPO", "vivo"...).
        return !TextUtils.isEmpty(getProp("ro.miui.ui.version.name")) ||
                MobileEnum.XIAOMI.getName().equalsIgnoreCase(Build.BRAND);

    }


    @Override
    public String getUIVersion() {
        String miui = getProp("ro.miui.ui.version.name");

        if (TextUtils.isEmpty(miui)) {
            return null;
        }

        // Only the first run of digits is returned, so a value such as V12 gives "12"; a value
        // with no digit gives null.
        Pattern p = Pattern.compile("(\\d+)");
        Matcher m = p.matcher(miui);
        if (m.find()) {
            String ver = m.group(1);
            return ver;
        }

        return null;
    }
}
