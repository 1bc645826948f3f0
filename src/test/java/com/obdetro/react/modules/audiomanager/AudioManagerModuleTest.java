/*
 * Sets the music stream's volume through AudioManagerModule, reads it and the stream's maximum
 * back through Result callbacks, and compares them with the application's AudioManager.
 */
package com.obdetro.react.modules.audiomanager;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;

import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.ModulesTestHost.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioManagerModule reads and sets a stream's volume on the device's audio service. */
@RunWith(RobolectricTestRunner.class)
public class AudioManagerModuleTest {
    @Test
    public void setVolumeIsReadBack() {
        AudioManagerModule module = new ModulesTestHost().module(AudioManagerModule.class);
        module.setVolume(AudioManager.STREAM_MUSIC, 4);

        Result volume = new Result();
        module.getVolume(AudioManager.STREAM_MUSIC, volume);
        Result max = new Result();
        module.getMaxVolume(AudioManager.STREAM_MUSIC, max);

        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The volume set above, 4, comes back as the resolved value.
        assertEquals(4, volume.value);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), max.value);
    }
}
