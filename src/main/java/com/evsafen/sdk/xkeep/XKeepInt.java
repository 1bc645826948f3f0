/*
 * An int-valued store over the native int functions. init and put send their status to
 * checkStatus, while get and increment return the native value unchecked.
 */
package com.evsafen.sdk.xkeep;

public class XKeepInt extends XKeep {

    public XKeepInt(String key) {
        super(key);
    }

    @Override
    protected void init(String dir) {
        int ret = xkeepInitInt(dir, key, DEFAULT_CAP);
        checkStatus(ret);
    }

    public void put(int v) {
        int ret = xkeepPutInt(key, v);
        checkStatus(ret);
    }

    public int get() {
        return xkeepGetInt(key);
    }

    public int increment() {
        return xkeepAutoIncrementInt(key);
    }

    @Override
    protected String getKeySuffix() {
        return "-int";
    }
}
