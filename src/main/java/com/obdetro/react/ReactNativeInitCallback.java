package com.obdetro.react;

/**
 * Reports the result of React Native initialization to the caller.
 */
public interface ReactNativeInitCallback {

    /**
     * ReactNative初始化成功
     */
    void success();

    /**
     * ReactNative初始化异常
     *
     * @param errorCode 错误码
     */
    void failure(int errorCode);
}
