/*
 * Plays one video full screen and reports its outcome on RxBus at most once. onCreate marks the
 * shared RecordManager as playing, subscribes to close requests, then builds a VideoView whose
 * completion and error listeners both feed end(). onDestroy reports a cancel through the same
 * end(), unsubscribes and clears the playing flag. The mEnded flag is shared by all these paths,
 * so only the first outcome is posted; a close request also sets it, so leaving after one posts
 * nothing.
 */
package com.evsafen.sdk.videolib.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.evsafen.sdk.videolib.media.recorder.RecordManager;
import com.evsafen.sdk.videolib.model.VideoConstants;
import com.evsafen.sdk.videolib.model.event.EventPlayVideo;
import com.evsafen.sdk.videolib.utils.RxBus;

import rx.Subscription;
import rx.functions.Action1;

/**
 * The player screen of the VideoPlayer module: plays a local file or a URL. It posts
 * EventPlayVideo 1 at the end, 3 on an error (code 500) or when left before the end (code 100), and
 * closes on EventPlayVideo 2.
 */
public class VideoPlayActivity extends Activity {
    private static final String EXTRA_URL = "url";

    /**
     * Held so onDestroy can unsubscribe; without that the bus would keep calling into a destroyed
     * screen.
     */
    private Subscription mCloseSubscription;
    /**
     * Set by the first end() call or by a close request. Once true, end() returns at once, so a
     * completion followed by onDestroy yields one event, not two.
     */
    private boolean mEnded;

    public static void actionLaunch(Context context, String url) {
        Intent intent = new Intent(context, VideoPlayActivity.class);
        intent.putExtra(EXTRA_URL, url);
        // A context that is not an Activity, such as the application, can only start an activity
        // with FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so the flag covers the whole life of the screen; onDestroy clears it.
        RecordManager.getInstance().setPlaying(true);
        mCloseSubscription = RxBus.getDefault().toObserverable(EventPlayVideo.class).subscribe(new Action1<EventPlayVideo>() {
            @Override
            public void call(EventPlayVideo event) {
                if (event.type == VideoConstants.VIDEO_PLAY_JS_FINISH) {
                    mEnded = true;
                    // A subject delivers on the posting thread, which may not be the UI thread, so
                    // finish is moved there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }
        });
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                end(VideoConstants.VIDEO_PLAY_NORMAL, 0, null);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                end(VideoConstants.VIDEO_PLAY_EXCEPTION, VideoConstants.CODE_500, "play error " + what + "/" + extra);
                // Returning true marks the error as handled, so VideoView neither shows its own
                // error dialog nor calls the completion listener as well.
                return true;
            }
        });
        // The extra set by actionLaunch; setVideoPath takes both a local path and a URL.
        videoView.setVideoPath(getIntent().getStringExtra(EXTRA_URL));
        videoView.start();
    }

    private void end(int type, int code, String msg) {
        if (mEnded) {
            return;
        }
        mEnded = true;
        EventPlayVideo event = new EventPlayVideo(type);
        event.code = code;
        event.msg = msg;
        RxBus.getDefault().post(event);
    }

    @Override
    protected void onDestroy() {
        // Posts only when nothing ended the screen first. For example, the user backs out
        // mid-video: mEnded is false, so a CODE_100 "cancel" event goes out.
        end(VideoConstants.VIDEO_PLAY_EXCEPTION, VideoConstants.CODE_100, "cancel");
        mCloseSubscription.unsubscribe();
        RecordManager.getInstance().setPlaying(false);
        super.onDestroy();
    }
}
