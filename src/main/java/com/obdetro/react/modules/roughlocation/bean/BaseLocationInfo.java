package com.obdetro.react.modules.roughlocation.bean;

/**
 * The outcome of one location read: its kind (2 GPS, 3 base station) and its status.
 */
public class BaseLocationInfo {
    public int infoType;
    public int status;

    /**
     * status starts at 0 until it is set.
     */
    public BaseLocationInfo(int infoType) {
        this.infoType = infoType;
    }
}
