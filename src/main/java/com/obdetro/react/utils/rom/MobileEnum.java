/*
 * Lists the known phone brands with their lowercase names.
 */
package com.obdetro.react.utils.rom;

public enum MobileEnum {
    XIAOMI("xiaomi"),
    MEIZU("meizu"),
    HUAWEI("huawei"),
    Honor("honor"),
    SAMSUNG("samsung"),
    VIVO("vivo"),
    OPPO("oppo");

    String name;

    MobileEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static MobileEnum getMobileEnum(String string) {
        if(string == null) {
            return null;
        }
        for (MobileEnum e : values()) {
            // The input is lowercased and compared exactly, so "OPPO" gives OPPO, while "redmi"
            // gives null.
            if (e.name.equals(string.toLowerCase())) {
                return e;
            }
        }
        return null;
    }

}
