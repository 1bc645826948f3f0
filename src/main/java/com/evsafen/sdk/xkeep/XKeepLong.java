package com.evsafen.sdk.xkeep;

/**
 * The long-valued counterpart of the int store, keyed with the "-Long" suffix. put checks the
 * native status; get returns the stored value directly.
 */
public class XKeepLong extends XKeep {

    public XKeepLong(String key) {
        super(key);
    }

    @Override
    protected void init(String dir) {
        int ret = xkeepInitLongLong(dir, key, DEFAULT_CAP);
        checkStatus(ret);
    }

    public void put(long v) {
        int ret = xkeepPutLongLong(key, v);
        checkStatus(ret);
    }

    public long get() {
        return xkeepGetLongLong(key);
    }

    @Override
    protected String getKeySuffix() {
        return "-Long";
    }
}
