/*
 * Saves one image to the shared gallery off the main thread. saveImage runs read and then save on
 * a new thread from HandlerProvider. read takes the bytes from the network through the shared
 * OkHttp client or from the file system. save checks that they decode as an image and writes them
 * as a new MediaStore entry. Any exception from either step, such as a missing URL, an HTTP error
 * or a refused insert, becomes the 500 cancel with the exception's message.
 */
package com.garronix.multiselectimage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.videolib.model.VideoConstants;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import okhttp3.Request;
import okhttp3.Response;

/**
 * "SaveImage": saves an image (http(s) URL, file:// URI or path) into the gallery's Pictures;
 * complete gets the new image's content URI, cancel gets {code: 500, msg}.
 */
public class SaveImageModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "SaveImage";

    public SaveImageModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void saveImage(final String url, final Callback complete, final Callback cancel) {
        HandlerProvider.newThreadRun(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both callbacks are invoked from the worker thread; the content URI is passed
                    // in its string form.
                    complete.invoke(save(read(url)).toString());
                } catch (Exception e) {
                    // String.valueOf turns a null message into the text "null", so JS always gets
                    // a string.
                    cancel.invoke(MultiImageSelectModule.error(VideoConstants.CODE_500, String.valueOf(e.getMessage())));
                }
            }
        });
    }

    private byte[] read(String url) throws IOException {
        if (url == null || url.isEmpty()) {
            throw new IOException("no image url");
        }
        // Only these two schemes go to the network; anything else is read as a local file.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            Request request = new Request.Builder().url(url).build();
            // try-with-resources closes the response, which frees the connection, on success and
            // on the HTTP error path alike.
            try (Response response = OkHttpClientProvider.getOkHttpClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                return response.body().bytes();
            }
        }
        return Files.readAllBytes(new File(url.startsWith("file://") ? Uri.parse(url).getPath() : url).toPath());
    }

    private Uri save(byte[] image) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the header without allocating pixels; a width or height of 0
        // or less means the bytes are not a decodable image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("not an image");
        }
        // The file name takes its extension from the MIME subtype, e.g. image/png gives
        // IMG_<millis>.png; an unknown type falls back to image/jpeg and so to .jpeg.
        String mimeType = options.outMimeType != null ? options.outMimeType : "image/jpeg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + "." + mimeType.substring(mimeType.indexOf('/') + 1));
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        // RELATIVE_PATH exists only from Android 10 (Q); older versions insert without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }
        ContentResolver resolver = getReactApplicationContext().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("the gallery refused the image");
        }
        // The entry is created first and the bytes written after; if the write throws, the
        // exception reaches cancel.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(image);
        }
        return uri;
    }
}
