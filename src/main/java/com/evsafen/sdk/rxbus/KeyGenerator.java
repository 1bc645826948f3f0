/*
 * Hands out increasing int keys from one shared counter and records each key's description for
 * later lookup, both under the class lock.
 */
package com.evsafen.sdk.rxbus;

import android.util.SparseArray;

/**
 * 一个全局唯一key生成器
 * 如果是自己使用，使用枚举的方式即可
 * 为了能生成插架使用类似自增长ID一样的需求使用
 */
public class KeyGenerator {
    private static int keyNum = 1;
    private static SparseArray<String> keyMap = new SparseArray<>();

    /**
     * 生成一个新的唯一的key，不会出现重复
     * @param description 描述，调试用
     * @return key id
     */
    public static synchronized int getUniqueKey(String description) {
        // Post-increment, so the first call returns 1 and the second returns 2.
        int key = keyNum++;
        keyMap.put(key, description);

        return key;
    }

    public static synchronized String getDescription(int key) {
        return keyMap.get(key);
    }
}
