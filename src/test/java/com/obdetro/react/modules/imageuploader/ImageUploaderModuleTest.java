/*
 * Runs a loopback server at /photos that keeps the raw request body and answers with fixed JSON
 * under a status the test can change. It calls ImageUploaderModule's upload methods with images
 * written to the app cache. Each upload is checked three ways: by the promise value or error code,
 * by the multipart body the server received, and by the compressedImageInfo events the module
 * emits through the test host. JUnit builds a new instance, and so a new server, for every test
 * method; the @After method stops it.
 */
package com.obdetro.react.modules.imageuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.evsafen.sdk.SdkSvcStart;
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
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** RNXImageUploader compresses the images JS names and posts them with the params as a form. */
@RunWith(RobolectricTestRunner.class)
public class ImageUploaderModuleTest {
    private final HttpServer server;
    /**
     * The body is decoded as ISO-8859-1 so every byte maps to one char: binary image data cannot
     * fail decoding, and the form's text parts stay searchable.
     */
    private volatile String received;
    /**
     * Read by the handler at answer time, so setting it before a call changes that upload's reply.
     */
    private volatile int status = 200;
    private final ModulesTestHost host;
    private final ImageUploaderModule module;

    public ImageUploaderModuleTest() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/photos", exchange -> {
            received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            byte[] answer = "{\"id\":9}".getBytes(StandardCharsets.UTF_8);
            // The length is given up front: 8 bytes for the JSON answer.
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // The SDK is started before the host builds the module.
        SdkSvcStart.run();
        host = new ModulesTestHost();
        module = host.module(ImageUploaderModule.class);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/photos";
    }

    /**
     * Writes a 64 by 48 bitmap at quality 100 in the given format, so each upload gets a real
     * decodable image.
     */
    private static File image(String name, Bitmap.CompressFormat format) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(format, 100, out);
        }
        return file;
    }

    /**
     * Each compressedImageInfo event holds a files array; this returns the first file entry of the
     * event at index.
     */
    private ReadableMap compressed(int index) {
        return ((ReadableMap) host.events("compressedImageInfo").get(index)).getArray("files").getMap(0);
    }

    @Test
    public void imagesArePostedAndTheirCompressionTold() throws Exception {
        File photo = image("photo.jpg", Bitmap.CompressFormat.JPEG);
        Result result = new Result();
        module.uploadImage("up-1", url(), JavaOnlyMap.of("classId", "c3"), JavaOnlyMap.of("X-Token", "t"),
                JavaOnlyArray.of(JavaOnlyMap.of("uri", "file://" + photo.getPath(), "fileKey", "photo", "quality", 60)), result);

        // await blocks until the promise settles; the value is the server's answer body.
        assertEquals("{\"id\":9}", result.await().value);
        assertTrue(received.contains("name=\"classId\""));
        // The file part is named by fileKey, and its filename begins with upload- rather than the
        // source file's name.
        assertTrue(received.contains("name=\"photo\"; filename=\"upload-"));
        assertEquals(60, compressed(0).getInt("quality"));
        assertEquals("file://" + photo.getPath(), compressed(0).getString("uri"));
    }

    @Test
    public void autoCompressionTellsTheQualityItWroteWith() throws Exception {
        File photo = image("scan.png", Bitmap.CompressFormat.PNG);
        Result result = new Result();
        // A bare path with no scheme, with null params and headers, is accepted.
        module.uploadByAutoCompress("up-2", url(), null, null,
                JavaOnlyArray.of(JavaOnlyMap.of("uri", photo.getPath())), result);
        assertEquals("{\"id\":9}", result.await().value);
        // No quality is given, and the event reports 80, the quality this auto-compressed upload
        // was written with.
        assertEquals(80, compressed(0).getInt("quality"));
    }

    @Test
    public void failuresAreRejectedWithTheirCodes() throws Exception {
        Result noId = new Result();
        // An empty id is rejected with PARAM_NULL.
        module.uploadImage("", url(), null, null, new JavaOnlyArray(), noId);
        assertEquals(ErrorType.PARAM_NULL.getCode(), noId.await().code);

        // Only the following upload is answered with 500.
        status = 500;
        Result refused = new Result();
        module.uploadImage("up-3", url(), null, null,
                JavaOnlyArray.of(JavaOnlyMap.of("uri", image("b.jpg", Bitmap.CompressFormat.JPEG).getPath())), refused);
        // A 500 answer is reported as REMOTE_SERVICE_UNAVAILABLE.
        assertEquals(ErrorType.REMOTE_SERVICE_UNAVAILABLE.getCode(), refused.await().code);
    }
}
