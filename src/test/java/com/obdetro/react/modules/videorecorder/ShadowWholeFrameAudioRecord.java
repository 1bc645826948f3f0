package com.obdetro.react.modules.videorecorder;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's microphone: Robolectric's own AudioRecord answers a minimum buffer (sample rate / 2)
 * that isn't a whole number of stereo 16-bit frames, which a device never does; here it is, and
 * the rest of the recorder's natives succeed as on a device with a microphone.
 */
@Implements(AudioRecord.class)
public class ShadowWholeFrameAudioRecord {
    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        // 4096 bytes is 1024 frames of two channels at two bytes each, for any sample rate asked.
        return 4096;
    }
}
