/*
 * Drives the video player package as JS would, through PackagesTestHost: players are made in the
 * RNXVideoPlayer module and bound to views of RNXVideoViewManager by player id. ShadowMediaPlayer
 * supplies a 3000 ms media with no preparation delay, and the main looper is idled to let player
 * callbacks run. The tests cover a full play to completion with its status events, a released
 * player rejecting later calls, and two back-to-back seeks that each settle.
 */
package com.garronix.react.modules.videoplayer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.obdetro.react.modules.ModulesTestHost.Result;
import com.obdetro.react.modules.PackagesTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /** JS creates a player, binds it to a video view, prepares and starts it; it plays to the end. */
    @Test
    public void playsAVideoInItsViewToTheEnd() throws Exception {
        // MediaInfo(3000, 0) gives every source a 3000 ms duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        PackagesTestHost.start();
        PackagesTestHost host = new PackagesTestHost(new VideoPlayerReactPackage());
        VideoResourceManager players = host.module("RNXVideoPlayer");
        VideoPlayerViewManager views = host.module("RNXVideoViewManager");
        // The view is created by the manager inside a real, set-up activity, and its id is used by
        // the view manager's commands.
        RNXVideoView view = (RNXVideoView) host.view("RNXVideoViewManager", Robolectric.buildActivity(Activity.class).setup().get());
        // The prop goes through updateProperties as the bridge would send it.
        views.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("fillMode", "RESIZE")));
        assertEquals(RNXVideoView.RESIZE, view.fillMode);

        Result created = new Result();
        players.createVideoPlayer(created);
        // createVideoPlayer resolves with a map carrying the new player's id.
        int playerId = ((ReadableMap) created.value).getInt("playerid");
        JavaOnlyMap resource = new JavaOnlyMap();
        resource.putString("url", "https://video.example/lesson.mp4");
        resource.putInt("playerid", playerId);
        Result bound = new Result();
        views.setVideoResource(view.getId(), resource, bound);
        // setVideoResource queues work for the UI thread; the promise settles only once these
        // blocks run.
        host.runUIBlocks();
        assertEquals("succ", bound.value);

        players.prepare(playerId);
        // With no preparation delay, idling runs the prepared callback so the player is ready
        // before start.
        ShadowLooper.idleMainLooper();
        views.start(view.getId());
        host.runUIBlocks();
        Result duration = new Result();
        views.getDuration(view.getId(), duration);
        host.runUIBlocks();
        // Duration comes back as a double, the 3000 ms from MediaInfo.
        assertEquals(3000.0, duration.value);
        // Advancing 4 seconds takes playback past its 3000 ms length, so the completion event
        // fires.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

        // Seeking statuses are filtered out by statuses(), leaving this order.
        assertEquals(List.of("preparing", "prepared", "playing", "completed"), statuses(host));
    }

    /** A released player keeps no play state: starting it again is refused, not run on the dead player. */
    @Test
    public void aReleasedPlayerRefusesToPlayAgain() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        PackagesTestHost.start();
        PackagesTestHost host = new PackagesTestHost(new VideoPlayerReactPackage());
        VideoResourceManager players = host.module("RNXVideoPlayer");
        Result created = new Result();
        players.createVideoPlayer(created);
        int playerId = ((ReadableMap) created.value).getInt("playerid");
        // The player is taken from the static registry by id so it can still be called after
        // release.
        RNXVideoPlayer player = RNXVideoPlayer.players.get(playerId);
        players.setVideoUrl(playerId, "https://video.example/lesson.mp4");
        players.prepare(playerId);
        ShadowLooper.idleMainLooper();
        // The video has no size yet: both resolutions wait, and the release settles them.
        Result waiting = new Result();
        Result alsoWaiting = new Result();
        // Two resolution requests are left pending because the video has no size yet.
        players.getResolution(playerId, waiting);
        players.getResolution(playerId, alsoWaiting);

        players.releasePlayer(playerId);
        // Release rejects both pending requests with code "8".
        assertEquals("8", waiting.code);
        assertEquals("8", alsoWaiting.code);
        // Starting a released player must not throw; it reports through a playerPrepareUpdate
        // event instead.
        player.startPlay();

        List<Object> events = host.events("playerPrepareUpdate");
        assertEquals("invalid_operation", ((ReadableMap) events.get(events.size() - 1)).getString("description"));
        Result resolution = new Result();
        players.getResolution(playerId, resolution);
        // Once released, a new resolution request is rejected at once with code "9".
        assertEquals("9", resolution.code);
    }

    /** Two seeks in a row: each one's promise settles when the player has sought. */
    @Test
    public void twoSeeksInARowBothResolve() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        PackagesTestHost.start();
        PackagesTestHost host = new PackagesTestHost(new VideoPlayerReactPackage());
        VideoResourceManager players = host.module("RNXVideoPlayer");
        VideoPlayerViewManager views = host.module("RNXVideoViewManager");
        RNXVideoView view = (RNXVideoView) host.view("RNXVideoViewManager", Robolectric.buildActivity(Activity.class).setup().get());
        Result created = new Result();
        players.createVideoPlayer(created);
        JavaOnlyMap resource = JavaOnlyMap.of("url", "https://video.example/lesson.mp4",
                "playerid", ((ReadableMap) created.value).getInt("playerid"));
        views.setVideoResource(view.getId(), resource, new Result());
        host.runUIBlocks();
        players.prepare(resource.getInt("playerid"));
        ShadowLooper.idleMainLooper();

        Result first = new Result();
        Result second = new Result();
        // Both seeks are queued before the UI blocks run, so two are pending at the same time.
        views.seekTo(view.getId(), 1000, first);
        views.seekTo(view.getId(), 2000, second);
        host.runUIBlocks();
        // Idling one second lets both seek-complete callbacks arrive and settle their promises.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(true, first.resolved);
        assertEquals(true, second.resolved);
    }

    /**
     * Collects the description of each topStatusUpdate view event in order, dropping "seeking",
     * whose count varies with seeks.
     */
    private static List<String> statuses(PackagesTestHost host) {
        List<String> statuses = new ArrayList<>();
        for (Object event : host.viewEvents("topStatusUpdate")) {
            String status = ((ReadableMap) event).getString("description");
            if (!"seeking".equals(status)) {
                statuses.add(status);
            }
        }
        return statuses;
    }
}
