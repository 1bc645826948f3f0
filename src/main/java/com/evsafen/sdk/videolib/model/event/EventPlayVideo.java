package com.evsafen.sdk.videolib.model.event;

/**
 * Event of the player screen: type 1 played to the end, 2 close the player, 3 ended with the code
 * and message.
 */
public class EventPlayVideo {
    public int type;
    /**
     * These stay 0 and null unless the poster sets them.
     */
    public int code;
    public String msg;

    public EventPlayVideo(int type) {
        this.type = type;
    }
}
