/*
 * Callback interface that receives an Activity to run an operation on.
 */
package com.facebook.react.bridge;

import android.app.Activity;

/**
 * 异步执行 执行Activity操作
 */
public interface AsyncActivityOperator {
    void operate(Activity activity);
}
