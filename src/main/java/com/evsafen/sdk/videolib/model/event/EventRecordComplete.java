/*
 * A plain data holder that pairs a video file path with a duration, both public and mutable.
 */
package com.evsafen.sdk.videolib.model.event;

public class EventRecordComplete {
    public String videoPath;
    public int duration;

    public EventRecordComplete(String videoPath, int duration) {
        this.videoPath = videoPath;
        this.duration = duration;
    }
}
