/*
 * A loopback server returns each request's path as the body. MediaPlayerModule downloads each
 * track into the app's media directory, under the MD5 of its URL. ShadowMediaPlayer gets, for each
 * cached file, the duration and faults set in tracks. Download and playback callbacks arrive on
 * other threads and on the main looper, so the tests poll with waitFor and read the playing URL
 * through getCurrentAudioInfo. The tests cover a track played to its end, level-9 pre-emption, a
 * failed prepare followed by the next track, and an error during playback.
 */
package com.obdetro.react.modules.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.facebook.react.bridge.ReadableMap;
import com.evsafen.sdk.SdkSvcStart;
import com.evsafen.sdk.utils.MD5Util;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.ModulesTestHost.Result;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * MediaPlayerModule downloads and plays audio by priority: a level 9 track pre-empts the one
 * playing; every track's playAudio promise settles.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerModuleTest {
    private final HttpServer server;
    private final ModulesTestHost host;
    private final MediaPlayerModule player;
    /** The audio the device would play, by track name. */
    private final Map<String, ShadowMediaPlayer.MediaInfo> tracks = new HashMap<>();

    public MediaPlayerModuleTest() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The body is the path's bytes, such as /bell.mp3, so each track downloads to a distinct
        // non-empty file.
        server.createContext("/", exchange -> {
            byte[] audio = exchange.getRequestURI().getPath().getBytes();
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio);
            }
        });
        server.start();
        SdkSvcStart.run();
        // A source matches a track when it equals the DataSource of that track's cached file URI;
        // any other source plays as 1000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (Map.Entry<String, ShadowMediaPlayer.MediaInfo> track : tracks.entrySet()) {
                if (DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(cached(track.getKey()))).equals(source)) {
                    return track.getValue();
                }
            }
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        host = new ModulesTestHost();
        player = host.module(MediaPlayerModule.class);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String track) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + track;
    }

    private File cached(String track) {
        // Must be where the module stores its download, since the tests assert this file exists.
        return new File(RuntimeEnvironment.getApplication().getDir("media", 0), MD5Util.MD5(url(track)));
    }

    /**
     * Starts playAudio and returns its promise result without waiting.
     */
    private Result play(String track, int level) {
        Result result = new Result();
        player.playAudio(url(track), level, result);
        return result;
    }

    /**
     * Up to 200 tries 20 ms apart, about 4 s, each idling the main looper so posted callbacks run;
     * the assertion fails if the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String current() {
        Result info = new Result();
        player.getCurrentAudioInfo(info);
        // A resolved promise holds a map with the url; otherwise null is returned, taken here to
        // mean nothing is playing.
        return info.resolved ? ((ReadableMap) info.value).getString("url") : null;
    }

    /**
     * Advances the main looper's clock by ms, letting the shadow player move on, then sleeps 100
     * ms for the other threads.
     */
    private static void play(long ms) throws InterruptedException {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        Thread.sleep(100);
    }

    @Test
    public void aDownloadedTrackPlaysToItsEnd() throws Exception {
        tracks.put("bell.mp3", new ShadowMediaPlayer.MediaInfo(1000, 0));
        Result bell = play("bell.mp3", 3);
        waitFor(() -> url("bell.mp3").equals(current()));
        assertTrue(cached("bell.mp3").isFile());

        // 1500 ms passes the 1000 ms duration, so completion fires and the promise resolves.
        play(1500);
        waitFor(bell::isSettled);
        assertTrue(bell.resolved);
    }

    @Test
    public void levelNinePreEmptsAndTheDroppedTrackIsSettled() throws Exception {
        tracks.put("lesson.mp3", new ShadowMediaPlayer.MediaInfo(60000, 0));
        tracks.put("alarm.mp3", new ShadowMediaPlayer.MediaInfo(1000, 0));
        Result lesson = play("lesson.mp3", 3);
        waitFor(() -> url("lesson.mp3").equals(current()));

        Result alarm = play("alarm.mp3", 9);
        // The level 9 track pre-empts the level 3 one, whose promise is rejected with
        // MEDIA_DROPPED.
        waitFor(lesson::isSettled);
        assertEquals("MEDIA_DROPPED", lesson.code);
        waitFor(() -> url("alarm.mp3").equals(current()));
    }

    @Test
    public void aTrackThatFailsToPrepareLetsTheNextOnePlay() throws Exception {
        tracks.put("lesson.mp3", new ShadowMediaPlayer.MediaInfo(60000, 0));
        Result lesson = play("lesson.mp3", 3);
        waitFor(() -> url("lesson.mp3").equals(current()));
        // An IOException is registered for the broken track's cached source, so preparing it
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.fromFile(cached("broken.mp3"))), new IOException("bad header"));
        Result broken = play("broken.mp3", 5);
        // Both are queued behind lesson: broken at level 5, next at level 4.
        Result next = play("next.mp3", 4);
        waitFor(() -> cached("next.mp3").isFile());
        // The extra 200 ms gives the module time to finish handling the broken track's download
        // before lesson is dropped.
        Thread.sleep(200);

        Result dropped = new Result();
        // Dropping lesson lets the queue move on: broken fails to prepare and is rejected, then
        // next plays.
        player.dropCurrentMedia(dropped);
        waitFor(broken::isSettled);
        assertEquals(false, broken.resolved);
        waitFor(() -> url("next.mp3").equals(current()));
    }

    @Test
    public void anErrorWhilePlayingIsTold() throws Exception {
        ShadowMediaPlayer.MediaInfo faulty = new ShadowMediaPlayer.MediaInfo(5000, 0);
        // An error is scheduled 100 ms into playback, with what 1 and extra -1004.
        faulty.scheduleErrorAtOffset(100, 1, -1004);
        tracks.put("faulty.mp3", faulty);
        play("faulty.mp3", 3);
        waitFor(() -> url("faulty.mp3").equals(current()));
        // Looper time moves 300 ms, past the 100 ms error offset.
        play(300);
        waitFor(() -> !host.events("MediaPlayerError").isEmpty());
        // The event payload is 1, the what value of the error.
        assertEquals(1, host.events("MediaPlayerError").get(0));
    }
}
