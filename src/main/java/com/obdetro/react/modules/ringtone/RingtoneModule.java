/*
 * Plays a sound from a URL for the React Native side and keeps each download in the app's private
 * "media" directory, so later calls for the same URL play the stored file without using the
 * network. playRingWithURL first checks that directory. Otherwise it downloads asynchronously
 * through the shared OkHttp client into the cache directory, moves the file into place and plays
 * it, and the promise settles once from whichever branch runs. playDefaultRingtone plays the
 * system's notification sound and returns nothing to JavaScript.
 */
package com.obdetro.react.modules.ringtone;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.evsafen.sdk.utils.MD5Util;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class RingtoneModule extends ReactContextBaseJavaModule {
    private static final String MEDIA_DIR = "media";
    /**
     * Holds finished downloads; any file found here counts as complete and is played directly.
     */
    private File mDir;
    /**
     * Staging area for downloads in progress, so a partly written file never sits under its final
     * name in mDir.
     */
    private File mTempDir;

    public RingtoneModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mDir = reactContext.getDir(MEDIA_DIR, Context.MODE_PRIVATE);
        mTempDir = reactContext.getCacheDir();
    }

    @ReactMethod
    public void playRingWithURL(String url, final Promise promise) {
        // Whatever MD5Util.MD5 returns for the URL is the file name in both directories, so it
        // acts as the cache key for this URL.
        final String name = MD5Util.MD5(url);
        final File target = new File(mDir, name);
        if (target.isFile()) {
            playRingtone(target);
            // Resolves with "succ" even when no Ringtone could be made for the file, because
            // playRingtone then just skips playback.
            promise.resolve("succ");
            return;
        }
        Request request = new Request.Builder().url(url).build();
        // The callback runs on OkHttp's callback thread, so this method returns before the
        // download ends.
        OkHttpClientProvider.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                promise.reject(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-success status rejects without writing any file, so the next call for this
                // URL tries the download again.
                if (!response.isSuccessful()) {
                    promise.reject("Error code", "Wrong response code " + response.code());
                    return;
                }
                ResponseBody body = response.body();
                if (body == null) {
                    promise.reject("Body no content", "Response do not have a body");
                    return;
                }
                try {
                    // download into the cache dir first, then move into the media dir
                    File temp = new File(mTempDir, name);
                    BufferedSource source = body.source();
                    BufferedSink sink = Okio.buffer(Okio.sink(temp));
                    sink.writeAll(source);
                    sink.close();

                    // The file appears in mDir only after the whole body has been written; if the
                    // rename fails, the promise is rejected and the copy stays in the cache
                    // directory.
                    if (temp.renameTo(target)) {
                        playRingtone(target);
                        promise.resolve("succ");
                    } else {
                        promise.reject("Cannot copy file", "Cannot copy file from tempDir to mediaedir");
                    }
                } catch (Exception e) {
                    promise.reject(e);
                } finally {
                    try {
                        // Closing the body releases the response; errors from closing are ignored
                        // because the promise has already been settled above.
                        body.close();
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    private void playRingtone(File file) {
        Ringtone ringtone = RingtoneManager.getRingtone(getReactApplicationContext(), Uri.fromFile(file));
        if (ringtone != null) {
            ringtone.play();
        }
    }


    @ReactMethod
    public void playDefaultRingtone() {
        Ringtone ringtone = RingtoneManager.getRingtone(getReactApplicationContext(),
                RingtoneManager.getActualDefaultRingtoneUri(getReactApplicationContext(), RingtoneManager.TYPE_NOTIFICATION));
        // No notification sound set: nothing to play.
        if (ringtone != null) {
            ringtone.play();
        }
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "RNXRingManager";
    }
}
