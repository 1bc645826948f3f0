/*
 * Exercises DownloadTool.getInstance().download against two HTTP sources: files placed under the
 * StandInServer folder, and a loopback HttpServer that always answers 200 with the full body. Each
 * test first seeds the tool's partial file, found through the private mPartialDir field and named
 * by the MD5 of the URL. It then blocks on the listener through a CompletableFuture and compares
 * the target file with the served bytes. Both tests use the same 100 KiB body.
 */
package com.evsafen.sdk.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.evsafen.sdk.SdkStart;
import com.evsafen.sdk.utils.MD5Util;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** The resumable download: it continues the partial file, checks the md5, and copes with a server that ignores Range. */
@RunWith(RobolectricTestRunner.class)
public class DownloadToolTest {
    private static final byte[] BODY = new byte[100 * 1024];

    static {
        // The fixed seed 7 keeps the body identical on every run, so a failure reproduces.
        new Random(7).nextBytes(BODY);
    }

    @Test
    public void resumesThePartialFileAndChecksTheMd5() throws Exception {
        File served = new File(StandInServer.start(), "files/sdk/resume.bin");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), BODY);
        Application app = SdkStart.run();
        String url = "https://update.example/sdk/resume.bin";
        // The first 30000 correct bytes are pre-seeded as this URL's partial file, so a resumed
        // download only needs the rest. Comparing the full file afterwards catches any overlap or
        // gap at the join.
        Files.write(partialFile(url).toPath(), Arrays.copyOf(BODY, 30000));

        File target = new File(app.getFilesDir(), "resume.bin");
        assertEquals("ok", download(url, target, true, MD5Util.calculateMD5(served)));
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));

        File wrong = new File(app.getFilesDir(), "wrong.bin");
        // The "?copy=2" suffix changes the URL and therefore the partial-file name, so this run
        // starts fresh. With resume off and a digest the body does not match, the listener must
        // report ERROR_ILLEGAL_MD5 and the target file must not remain.
        assertEquals(String.valueOf(DownloadTool.ERROR_ILLEGAL_MD5),
                download(url + "?copy=2", wrong, false, "00000000000000000000000000000000"));
        assertFalse(wrong.exists());
    }

    @Test
    public void aServerIgnoringRangeGivesTheWholeFile() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The handler sends status 200 with the full length whatever Range header arrives, so
            // it behaves like a server without range support.
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.start();
        try {
            Application app = SdkStart.run();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/whole.bin";
            // The partial file holds 5000 zero bytes. Appending the 200 body to them would give a
            // file 5000 bytes too long with a wrong start, so equality shows the tool started
            // over.
            Files.write(partialFile(url).toPath(), new byte[5000]);
            File target = new File(app.getFilesDir(), "whole.bin");
            // The digest is null here and the test expects "ok", so a null digest must not make
            // the download fail.
            assertEquals("ok", download(url, target, true, null));
            assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * Reads the private mPartialDir from the singleton by reflection and names the file with
     * MD5Util.MD5 of the URL, matching the place the tool looks for a partial download. Renaming
     * that field breaks these tests.
     */
    private static File partialFile(String url) throws ReflectiveOperationException {
        Field dir = DownloadTool.class.getDeclaredField("mPartialDir");
        dir.setAccessible(true);
        return new File((File) dir.get(DownloadTool.getInstance()), MD5Util.MD5(url));
    }

    /** "ok", or the error code the listener got. */
    private static String download(String url, File target, boolean resume, String md5) throws Exception {
        // The listener may be called on another thread, and the future carries its outcome back.
        // The 10-second get turns a listener that never fires into a TimeoutException instead of a
        // hang.
        CompletableFuture<String> result = new CompletableFuture<>();
        DownloadTool.getInstance().download(url, target, new DownloadTool.OnDownloadListener() {
            @Override
            public void onSuccess(File downloadedFile) {
                result.complete("ok");
            }

            @Override
            public void onFailed(int errorCode, String errorMessage, Exception e) {
                result.complete(String.valueOf(errorCode));
            }
        }, resume, md5);
        return result.get(10, TimeUnit.SECONDS);
    }
}
