/*
 * Plain holder for the result of a push command: its type, a success flag, and string results by
 * key, with KEY_REGID as one such key.
 */
package com.garronix.pushcenter;

import java.util.HashMap;
import java.util.Map;

/**
 * @description 推送命令执行结果，比如执行结果，regid
 */
public class PushCommand {
    public static final String KEY_REGID = "key_regid";

    private String mTYPE;
    private boolean isSuccess;
    /**
     * Starts empty, so getResult returns null for any key never set.
     */
    private Map<String, String> mData;

    public PushCommand() {
        mData = new HashMap<>();
    }

    public String getTYPE() {
        return mTYPE;
    }

    public void setTYPE(String TYPE) {
        this.mTYPE = TYPE;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public String getResult(String key) {
        return mData.get(key);
    }

    public void setResult(String key, String value) {
        mData.put(key, value);
    }
}
