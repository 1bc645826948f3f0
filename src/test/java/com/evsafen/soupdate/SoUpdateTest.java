/*
 * Checks that SoUpdateUtils downloads a newer decoder library and refuses to load it once it is
 * altered. The test writes a .so and versions/20001.json, with vid 8010040 and the file's MD5,
 * into the directory returned by StandInServer.start. checkAndUpdate then downloads the file into
 * the app's files dir. The LocalSoUpdateInfoKey preference becoming non-empty is taken as the sign
 * that the update was recorded, after which the file's contents are changed and tryLoadSoFromFile
 * must fail.
 */
package com.evsafen.soupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.evsafen.sdk.SdkSvcStart;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SoUpdateTest {

    /** A newer decoder is downloaded and recorded; a file that no longer matches its MD5 is not loaded. */
    @Test
    public void newerSoIsDownloadedAndOnlyAnIntactOneIsLoaded() throws Exception {
        File server = StandInServer.start();
        Application app = SdkSvcStart.run();
        // nanoTime makes the bytes differ on each run, so a match proves this run's download.
        byte[] so = ("decoder " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        File served = new File(server, "files/so/decoder-8010040.so");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), so);
        // %032x pads the unsigned hex of the digest to 32 digits, keeping the leading zeros of an
        // MD5 string.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(so)));
        new File(server, "versions").mkdirs();
        Files.write(new File(server, "versions/20001.json").toPath(), new JSONObject().put("vid", 8010040).put("pid", "20001")
                .put("updateUrl", "https://ms.release.example/so/decoder-8010040.so").put("checksum", md5).toString().getBytes(StandardCharsets.UTF_8));

        SoUpdateUtils.checkAndUpdate(app);
        File target = new File(app.getFilesDir(), SoUpdateUtils.SO_FILE_NAME);
        // Polls up to 200 times at 100 ms, about 20 seconds; the loop never fails by itself, and
        // the byte comparison below does.
        for (int i = 0; i < 200 && PreferenceManager.getDefaultSharedPreferences(app).getString("LocalSoUpdateInfoKey", "").isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertArrayEquals(so, Files.readAllBytes(target.toPath()));

        // Overwriting the target makes its MD5 differ from the recorded checksum.
        Files.write(target.toPath(), "tampered".getBytes(StandardCharsets.UTF_8));
        assertFalse(SoUpdateUtils.tryLoadSoFromFile(app));
        // The loaded info still names 8010033 rather than the downloaded 8010040.
        assertTrue("the built-in decoder stays", SoUpdateUtils.getLoadedSoInfo().contains("8010033"));
    }
}
