package com.evsafen.sdk.videolib.model.event;

/**
 * Event posted when recording ends without a video: the code and message for JS.
 */
public class EventRecordCancel {
    /**
     * VideoRecorderActivity posts 100 when left, 405 without permission, and otherwise the
     * recorder's own code.
     */
    public int code;
    public String msg;

    public EventRecordCancel(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
