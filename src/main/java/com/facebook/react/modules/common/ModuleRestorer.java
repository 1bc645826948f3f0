/*
 * Forwards multi-task save and restore events from an Activity to every native module of a
 * CatalystInstance that implements the nested Restorable interface. The Activity and the feed
 * value are passed through unchanged. Modules that do not implement Restorable are skipped, and
 * calls follow the order getNativeModules returns.
 */
package com.facebook.react.modules.common;

import android.app.Activity;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;

/**
 * 每个 RN Activity 中对应一 个CatalystInstance， 一个 CatalystInstance 包含多个 NativeModule
 * restore的逻辑分Module层面和JS层面，Module层面的理论上可以自动完成，比如BackHandler，但是JS又是在NativeModule初始化时候注册
 * 到系统中，所以也需要在更新后重新注册，所以考虑先移除JS层面的，把对各NativeModule的restore收敛到此
 */
public class ModuleRestorer {
    /**
     * newIntent生命周期末尾调用
     */
    public static void onMultiTaskSaveState(final CatalystInstance catalystInstance, Activity currentActivity, int feed) {
        // Each module sees the same Activity and feed, and only modules that cast to Restorable
        // react, so nothing else in the instance is touched.
        for (NativeModule module : catalystInstance.getNativeModules()) {
            if (module instanceof Restorable) {
                Restorable restoreModule = (Restorable) module;
                restoreModule.onMultiTaskSaveState(currentActivity, feed);
            }
        }
    }

    /**
     * onCreate生命周期末尾调用
     */
    public static void onMultiTaskRestoreState(CatalystInstance catalystInstance, Activity currentActivity, int feed) {
        // Same traversal as the save loop, calling the restore hook instead.
        for (NativeModule module : catalystInstance.getNativeModules()) {
            if (module instanceof Restorable) {
                Restorable restoreModule = (Restorable) module;
                restoreModule.onMultiTaskRestoreState(currentActivity, feed);
            }
        }
    }

    /**
     * 注意代理所有带Activity参数的方法
     */
    public interface Restorable {
        /**
         * 对应返工过程新Activity对象的newIntent
         *
         * @param currentActivity 新的Activity对象
         * @param feed            额外信息
         */
        void onMultiTaskSaveState(Activity currentActivity, int feed);

        /**
         * 对应返工过程新Activity对象的onCreate
         *
         * @param currentActivity 新的Activity对象
         * @param feed            额外信息
         */
        void onMultiTaskRestoreState(Activity currentActivity, int feed);
    }
}
