/*
 * Wraps JSONObject.put so that failures become a false result instead of an exception, and puts
 * key/value pairs from a flat array while skipping null values.
 */
package com.evsafen.sdk.utils;

import org.json.JSONObject;

/**
 * JSONObject put pack & key & value is not null
 */
public class JsonUtil {
    private static final String TAG = "JsonUtil";
    /**
     * Returns false for a null object or when put throws, for example on a null key or a NaN or
     * infinite number. A null value removes the key instead of storing it.
     */
    public static boolean put(JSONObject jsonObject, String key, Object value) {
        boolean rst = true;
        if (jsonObject == null) {
            return false;
        }
        try {
            jsonObject.put(key, value);
        }
        catch (Exception e) {
            Log.u(TAG, "put_error key:"+key+" value:"+value,e);
            rst = false;
        }

        return rst;
    }

    /**
     * Takes alternating keys and values, such as ("a", 1, "b", null), which puts a=1, skips b and
     * returns true. A null or odd-length array, such as one of length 3, returns false and puts
     * nothing.
     */
    public static boolean putKVsIgnoreNull(JSONObject jsonObject, Object... kvIgnoreNull) {
        if (jsonObject == null || kvIgnoreNull == null || ((kvIgnoreNull.length & 1) != 0)) {
            return false;
        }
        boolean rst = true;

        for (int i = 0; i < kvIgnoreNull.length; i += 2) {
            Object value = kvIgnoreNull[i+1];
            // Each key element must be non-null, since toString is called on it before any check.
            String key = kvIgnoreNull[i].toString();
            if (value != null) {
                // Later pairs are still put after one fails, and the result stays true only if
                // every non-null put succeeded.
                rst &= put(jsonObject, key, value);
            }
        }

        return rst;
    }
}
