/*
 * Callback contract through which a video recording reports an error or its stop result.
 */
package com.obdetro.react.modules.videorecorder;

public interface IVideoRecordCallback {
    void onRecordError(int type, String msg);
    void onRecordStop(String path, int witdth, boolean success);
}
