/*
 * Runs a local HTTP server whose /upload handler stores the request body as text in received and
 * answers fixed JSON. It then drives FileUploader.uploadFile against it and searches that body for
 * the expected multipart parts. The server starts in the constructor and stops after each test.
 * received is volatile because the handler writes it on the server's thread while the test thread
 * reads it after await. A second test passes bad arguments and checks each rejection's ErrorType
 * code.
 */
package com.obdetro.react.modules.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.obdetro.react.common.exception.ErrorType;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.ModulesTestHost.Result;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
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

/** RNXFileUploader posts a file, or a byte range of it, with the params as a multipart form. */
@RunWith(RobolectricTestRunner.class)
public class FileUploaderTest {
    private final HttpServer server;
    private volatile String received;

    public FileUploaderTest() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/upload", exchange -> {
            // The whole body is read before answering, so received is set by the time the client
            // gets the response.
            received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url() {
        // Loopback with the port the server was given, since it was bound to port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    @Test
    public void uploadPostsTheRangeAndTheParams() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "log.txt");
        // Ten digits make the range easy to trace: location 2 and length 3 select bytes 2 to 4,
        // the text 234.
        Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        Result result = new Result();
        // The params test number and null formatting: 1.5 stays 1.5, 1.7e12 must arrive as
        // 1700000000000 with no exponent or decimal point, and null becomes an empty part with
        // Content-Length 0.
        new ModulesTestHost().module(FileUploader.class).uploadFile("u1",
                JavaOnlyMap.of("fileKey", "log", "filePath", file.getPath(),
                        "range", JavaOnlyMap.of("location", 2, "length", 3)),
                url(), JavaOnlyMap.of("ratio", 1.5, "time", 1.7e12, "empty", null),
                JavaOnlyMap.of("X-Token", "t"), result);

        // The promise resolves with the server's response body as a string.
        assertEquals("{\"ok\":true}", result.await().value);
        assertTrue(received, received.contains("filename=\"log.txt\""));
        // The file part holds exactly the range, between the blank line ending its headers and the
        // CRLF before the next boundary.
        assertTrue(received, received.contains("\r\n\r\n234\r\n"));
        // Each param part carries its own Content-Length: 3 here, for the three characters of 1.5.
        assertTrue(received, received.contains("name=\"ratio\"\r\nContent-Length: 3\r\n\r\n1.5\r\n"));
        assertTrue(received, received.contains("\r\n\r\n1700000000000\r\n"));
        assertTrue(received, received.contains("name=\"empty\"\r\nContent-Length: 0\r\n\r\n\r\n"));
    }

    @Test
    public void badArgumentsAreRejectedWithTheirCodes() throws Exception {
        FileUploader uploader = new ModulesTestHost().module(FileUploader.class);
        Result noUrl = new Result();
        // Both the URL and the file are bad, and the answer is PARAM_NULL, so the empty URL is
        // checked before the file.
        uploader.uploadFile("u2", JavaOnlyMap.of("fileKey", "f", "filePath", "/none"), "", null, null, noUrl);
        assertEquals(ErrorType.PARAM_NULL.getCode(), noUrl.await().code);

        Result noFile = new Result();
        // With a valid URL, the nonexistent /none surfaces as EXCEPTION rather than as a parameter
        // error.
        uploader.uploadFile("u3", JavaOnlyMap.of("fileKey", "f", "filePath", "/none"), url(), null, null, noFile);
        assertEquals(ErrorType.EXCEPTION.getCode(), noFile.await().code);

        Result cancel = new Result();
        // Cancelling an id that no upload uses rejects with PARAM_INVALID.
        uploader.cancel("unknown", cancel);
        assertEquals(ErrorType.PARAM_INVALID.getCode(), cancel.await().code);
    }
}
