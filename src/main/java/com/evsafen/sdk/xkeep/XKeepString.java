/*
 * A string-valued store whose capacity can be set per instance. put failures, such as a value
 * larger than the capacity, surface as exceptions from checkStatus.
 */
package com.evsafen.sdk.xkeep;

public class XKeepString extends XKeep {

    private int cap;

    public XKeepString(String key) {
        super(key);
        cap = DEFAULT_CAP;
    }

    public XKeepString(String key, int cap) {
        super(key);
        // A zero or negative capacity falls back to DEFAULT_CAP.
        if (cap <= 0) {
            cap = DEFAULT_CAP;
        }
        // Rounds up to the next multiple of 4096; for example, 5000 becomes 8192, and exact
        // multiples stay as they are.
        if (cap % CAP_UNIT != 0) {
            cap = (cap / CAP_UNIT + 1) * CAP_UNIT;
        }
        this.cap = cap;
    }

    public void put(String v) {
        int ret = xkeepPutStr(key, v);
        checkStatus(ret);
    }

    public String get() {
        return xkeepGetStr(key);
    }

    @Override
    protected void init(String dir) {
        int ret = xkeepInitStr(dir, key, cap);
        checkStatus(ret);
    }

    @Override
    protected String getKeySuffix() {
        return "-str";
    }
}
