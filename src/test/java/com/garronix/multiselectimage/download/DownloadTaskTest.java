/*
 * Tests DownloadManager and DownloadTask against a loopback HttpServer that ignores Range and
 * always sends the whole body. A resumed download whose temp file already holds 9 bytes asks for
 * "bytes=9-" and still ends with exactly the expected body. A body whose md5 does not match ends
 * false, with both the file and its cache entry removed. A task cancelled before it runs returns
 * false and keeps its cache file. download() blocks until the listener's end callback fires.
 */
package com.garronix.multiselectimage.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> ranges = new ArrayList<>();
    private HttpServer server;

    /** A server that ignores Range and answers every request with the whole body, as some do. */
    private String serve(final byte[] body) throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // Records each request's Range header, or null when absent, so tests can check what
            // the client asked for.
            ranges.add(ex.getRequestHeaders().getFirst("Range"));
            // Answers 200 with the full length instead of 206, whatever range was asked for.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static String md5(byte[] bytes) throws Exception {
        // Signum 1 keeps the digest positive, and %032x pads with leading zeros so the hex is
        // always 32 digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    /** Starts a download as its callers do and waits for the end the listener is told. */
    private Object[] download(DownloadInfo info) throws Exception {
        // end[0] holds the Boolean result and end[1] the file; a null end[0] means the download
        // has not ended yet.
        final Object[] end = new Object[2];
        new DownloadManager(context).startDownload(info, new DownloadManager.DownloadListener() {
            @Override
            public void onDownloadBegin(String label) {
            }

            @Override
            public void onDownloadEnd(boolean result, File file) {
                end[0] = result;
                end[1] = file;
            }

            @Override
            public void onDownloading(long count, long total) {
            }
        });
        // Waits up to 200 × 50 ms, 10 seconds, idling the main looper on each pass so callbacks
        // posted there can run.
        for (int i = 0; i < 200 && end[0] == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return end;
    }

    @Test
    public void aResumedDownloadKeepsOnlyTheExpectedFile() throws Exception {
        byte[] apk = "the whole package body".getBytes(StandardCharsets.UTF_8);
        String url = serve(apk);

        // Half of it is saved; the server ignores the range and sends it all again.
        DownloadInfo info = new DownloadInfo(url + "/shop-2.0.apk", md5(apk));
        // "the whole" is 9 bytes, which is why the client asks for "bytes=9-" below.
        Files.write(info.getTempFile(info.getStoragePath(context).getAbsolutePath()).toPath(), "the whole".getBytes(StandardCharsets.UTF_8));
        // The cache file holds the expected md5 next to the partial temp file; together they lead
        // to the resume request checked below.
        Files.write(info.getCacheFile(context).toPath(), info.md5.getBytes(StandardCharsets.UTF_8));
        Object[] end = download(info);
        assertEquals("bytes=9-", ranges.get(0));
        assertEquals(true, end[0]);
        // Although the server sends the whole body again, the final file equals the body exactly,
        // with no leftover partial bytes.
        assertArrayEquals(apk, Files.readAllBytes(((File) end[1]).toPath()));

        // A body that is not the one the md5 names is not kept as the package.
        DownloadInfo other = new DownloadInfo(url + "/other-2.0.apk", md5("another body".getBytes(StandardCharsets.UTF_8)));
        end = download(other);
        // The md5 check fails, so the result is false, the downloaded file is gone and the cache
        // file is removed.
        assertEquals(false, end[0]);
        assertFalse(((File) end[1]).exists());
        assertFalse(other.getCacheFile(context).exists());
    }

    @Test
    public void aStoppedDownloadIsNotFinished() throws Exception {
        byte[] apk = "the whole package body".getBytes(StandardCharsets.UTF_8);
        DownloadInfo info = new DownloadInfo(serve(apk) + "/stopped-2.0.apk", md5(apk));
        DownloadTask task = new DownloadTask(context);
        // Cancelling first means doInBackground, called directly on the test thread, sees a
        // cancelled task from the start.
        task.cancel(true);

        assertFalse(task.doInBackground(info));
        assertFalse(info.getSavedFile(context).exists());
        assertTrue(info.getCacheFile(context).exists());
    }
}
