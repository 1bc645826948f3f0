/*
 * Holds one process-wide flag, false by default, that tells whether the V8 engine may be used,
 * exposed through an eagerly created singleton.
 */
package com.obdetro.react.v8executor;

/**
 * <br/>
 * <b>功能：</b>V8Engine<br/>
 */
public class V8Engine {
    private static final V8Engine ourInstance = new V8Engine();

    /**
     * 是否支持运行V8引擎
     */
    private boolean enable = false;

    private V8Engine() {
    }

    public static V8Engine getInstance() {
        return ourInstance;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }
}
