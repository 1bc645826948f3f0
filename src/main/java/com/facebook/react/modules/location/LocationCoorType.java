/*
 * Names the coordinate systems a caller may request; getCoorType gives the string that the Baidu
 * location option takes and that a fix reports.
 */
package com.facebook.react.modules.location;

/**
 * 应用程序支持的坐标系
 */
public enum LocationCoorType {
    gcj02,
    bd09mc,
    bd09ll;

    public String getCoorType() {
        switch (this) {
            case bd09ll:
                return "bd09ll";
            case bd09mc:
                // bd09mc maps to "bd09" rather than its own name, so name() and getCoorType()
                // differ for this constant only.
                return "bd09";
            case gcj02:
                return "gcj02";
            default:
                throw new RuntimeException("缺失的CoorType");
        }
    }
}
