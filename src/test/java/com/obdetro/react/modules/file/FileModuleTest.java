/*
 * Each test builds FileModule through ModulesTestHost after SdkSvcStart.run(), and call wraps a
 * module method so its Result comes back in one expression. The tests cover writing, appending,
 * reading, MD5, deleting and existence checks in the app's files folder under the "data" location.
 * They also cover refusal of names that climb out with "..". The last test runs a download from a
 * local HTTP server into a nested folder, reported through downloadFinishEvent and then listed.
 */
package com.obdetro.react.modules.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableMap;
import com.evsafen.sdk.SdkSvcStart;
import com.evsafen.sdk.utils.MD5Util;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.ModulesTestHost.Result;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** RNXFileModule reads, writes, lists and downloads files under the app's data or cache folder. */
@RunWith(RobolectricTestRunner.class)
public class FileModuleTest {
    private final FileModule module;

    public FileModuleTest() {
        // The SDK is started before the module is made, so every test's module finds it
        // initialised.
        SdkSvcStart.run();
        module = new ModulesTestHost().module(FileModule.class);
    }

    /**
     * Callers read value or message at once, so this suits only methods that settle the Result
     * before returning.
     */
    private static Result call(java.util.function.Consumer<Result> call) {
        Result result = new Result();
        call.accept(result);
        return result;
    }

    @Test
    public void filesAreWrittenReadCheckedAndDeleted() {
        // false replaces the file's content and true appends; the read below shows both took
        // effect.
        assertEquals("succ", call(r -> module.writeFile("notes.txt", "hello", "data", false, r)).value);
        assertEquals("succ", call(r -> module.writeFile("notes.txt", " world", "data", true, r)).value);
        assertEquals("hello world", ((ReadableMap) call(r -> module.readFile("notes.txt", "data", r)).value).getString("data"));
        // "data" resolves to getFilesDir(), where the file is then checked directly.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
        // The module's MD5 must equal MD5Util's over the same file.
        assertEquals(MD5Util.calculateMD5(file),
                ((ReadableMap) call(r -> module.getFileMd5("notes.txt", "data", r)).value).getString("md5"));
        assertEquals("succ", call(r -> module.deleteFile("notes.txt", "data", r)).value);
        assertEquals(false, ((ReadableMap) call(r -> module.checkFileExists("notes.txt", "data", r)).value).getBoolean("exists"));
    }

    @Test
    public void pathsOutsideTheFolderAreRefused() {
        // Each method has its own message for a name that leaves the folder: a plain error on
        // write and differently capitalised texts on check and download, so one assertion doesn't
        // cover the others.
        assertEquals("error", call(r -> module.writeFile("../escape.txt", "x", "data", false, r)).message);
        assertEquals("FileName is invalid!", call(r -> module.checkFileExists("../../etc/hosts", "data", r)).message);
        assertEquals("fileName is invalid!",
                call(r -> module.startDownload("http://127.0.0.1/x", "../x.bin", "data", true, r)).message);
    }

    @Test
    public void aDownloadIntoANestedFolderIsToldFinishedAndListed() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress when the URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/pack.bin", exchange -> {
            byte[] body = "payload".getBytes(StandardCharsets.UTF_8);
            // The declared length matches the body, so the client gets exactly the seven bytes of
            // payload.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // A separate host records this module's events, so the finish event can be looked up.
            ModulesTestHost host = new ModulesTestHost();
            FileModule downloads = host.module(FileModule.class);
            Result started = new Result();
            downloads.startDownload("http://127.0.0.1:" + server.getAddress().getPort() + "/pack.bin",
                    "packs/pack.bin", "data", true, started);
            // startDownload resolves at once with this text; the file itself arrives later, on
            // another thread.
            assertEquals("start download success!!", started.value);
            // Polls up to 200 times at 50 ms, about 10 seconds, until the finish event appears; if
            // none comes, get(0) below throws.
            for (int i = 0; i < 200 && host.events("downloadFinishEvent").isEmpty(); i++) {
                Thread.sleep(50);
            }
            ReadableMap finished = (ReadableMap) host.events("downloadFinishEvent").get(0);
            // The status a successful download must report.
            assertEquals(1, finished.getInt("status"));
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "packs/pack.bin");
            assertTrue(file.isFile());
            assertEquals("payload", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // The list itself is a native array, which the host can't read back.
            assertTrue(call(r -> downloads.checkFileList("packs", "data", r)).resolved);
        } finally {
            server.stop(0);
        }
    }
}
