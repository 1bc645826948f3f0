/*
 * Supplies React Native with a JavaScriptExecutor backed by native code. Factory.create builds one
 * with a new HybridData, and the constructor passes that object to the native initialize method.
 */
package com.obdetro.react.v8executor;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.JavaScriptExecutor;
import com.facebook.react.bridge.JavaScriptExecutorFactory;
import com.facebook.react.bridge.ReactBridge;

/**
 * V8 Java Script executor class
 */
public class V8JavaScriptExecutor extends JavaScriptExecutor {

    public static class Factory implements JavaScriptExecutorFactory {

        @Override
        public JavaScriptExecutor create() throws Exception {
            return new V8JavaScriptExecutor(new HybridData());
        }

        /**
         * Sampling profiler hooks are not supported here and do nothing.
         */
        @Override
        public void startSamplingProfiler() {
            // no op
        }

        @Override
        public void stopSamplingProfiler(String filePrefix) {
            // no op
        }
    }

    static {
        // Runs once at class load, so the bridge's native side is set up before any constructor
        // calls initialize.
        ReactBridge.staticInit();
    }

    public V8JavaScriptExecutor(HybridData hybridData) {
        super(hybridData);
        initialize(hybridData);
    }

    @Override
    public String getName() {
        return "V8JavaScriptExecutor";
    }

    private native void initialize(HybridData hybridData);
}
