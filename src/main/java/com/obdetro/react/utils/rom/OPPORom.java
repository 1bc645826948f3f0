/*
 * Recognises OPPO devices by the ro.build.version.opporom property or the OPPO brand, and reads
 * the UI version from that property.
 */
package com.obdetro.react.utils.rom;

import android.os.Build;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//OPPO
public class OPPORom extends MoblieRom {

    public OPPORom() {
        TAG = "OPPORom";
    }

    @Override
    public boolean isMobile() {
        // The brand comparison ignores case (Build.BRAND is "Xiaomi", "OPPO", "vivo"...).
        return !TextUtils.isEmpty(getProp("ro.build.version.opporom")) ||
                MobileEnum.OPPO.getName().equalsIgnoreCase(Build.BRAND);

    }


    @Override
    public String getUIVersion() {
        String opporom = getProp("ro.build.version.opporom");

        if (TextUtils.isEmpty(opporom)) {
            return null;
        }

        // Only the first run of digits is returned, so a value such as V7.1 gives "7"; a missing
        // property gives null.
        Pattern p = Pattern.compile("(\\d+)");
        Matcher m = p.matcher(opporom);
        if (m.find()) {
            String ver = m.group(1);
            return ver;
        }

        return null;
    }
}
