package com.evsafen.sdk.videolib.media.recorder;

/**
 * The one recorder of the video screens (VideoRecorderActivity), which also tells whether the
 * player screen is playing, so that neither screen opens twice.
 */
public class RecordManager extends com.obdetro.react.modules.videorecorder.RecordManager {
    /**
     * One instance shared by both screens.
     */
    private static final RecordManager sInstance = new RecordManager();

    /**
     * volatile, so a value set on one thread is seen by reads on any other.
     */
    private volatile boolean mPlaying;

    public static RecordManager getInstance() {
        return sInstance;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void setPlaying(boolean playing) {
        mPlaying = playing;
    }
}
