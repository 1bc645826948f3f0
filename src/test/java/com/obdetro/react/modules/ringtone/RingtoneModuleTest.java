/*
 * Tests RingtoneModule's playRingWithURL against files written under the directory that
 * StandInServer.start returns. A first play downloads the ring into the app's "media" directory
 * under the MD5 of its URL. A repeat play succeeds after the served copy is deleted, and a URL
 * with nothing behind it rejects with "Error code".
 */
package com.obdetro.react.modules.ringtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.evsafen.sdk.utils.MD5Util;
import com.obdetro.react.modules.ModulesTestHost.Result;
import com.obdetro.react.modules.PackagesTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RingtoneModuleTest {

    /** A ring from a URL is downloaded once, kept by the URL's MD5 and played; a missing one is refused. */
    @Test
    public void playsARingFromAUrlOnceDownloaded() throws Exception {
        File server = StandInServer.start();
        // The nanoTime suffix gives each run a fresh file name and so a fresh URL and MD5, so no
        // file kept by an earlier run can answer the first play.
        File ring = new File(server, "files/rings/bell-" + System.nanoTime() + ".wav");
        ring.getParentFile().mkdirs();
        byte[] sound = "RIFF bell".getBytes();
        Files.write(ring.toPath(), sound);
        PackagesTestHost.start();
        PackagesTestHost host = new PackagesTestHost(PackagesTestHost.rnxReactPackage(RingtoneModule.class));
        RingtoneModule module = host.module("RNXRingManager");
        // The URL ends in the name of the file just written under files/rings.
        String url = "https://static.test.example/rings/" + ring.getName();

        Result played = new Result();
        module.playRingWithURL(url, played);
        // await blocks until the download resolves; the repeat below is read without await, so it
        // must resolve before playRingWithURL returns.
        assertEquals("succ", played.await().value);
        File kept = new File(host.context.getDir("media", Context.MODE_PRIVATE), MD5Util.MD5(url));
        assertArrayEquals(sound, Files.readAllBytes(kept.toPath()));

        ring.delete();
        Result again = new Result();
        module.playRingWithURL(url, again);
        assertEquals("played from the kept file", "succ", again.value);

        Result missing = new Result();
        module.playRingWithURL("https://static.test.example/rings/none.wav", missing);
        assertEquals("Error code", missing.await().code);

        module.playDefaultRingtone(); // no notification sound set here: nothing to play
    }
}
