/*
 * Runs one recording session on the shared RecordManager and posts at most one outcome. onCreate
 * subscribes to close requests, checks permissions, builds the preview and button in code, and
 * hands the preview, the maximum duration and this activity as callback to the manager. The
 * manager reports back through onRecordStop and onRecordError, which post and finish. onDestroy
 * stops a running recording, releases the manager and posts a cancel if nothing was reported yet.
 * All of these paths share mEnded.
 */
package com.evsafen.sdk.videolib.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.evsafen.sdk.videolib.media.recorder.RecordManager;
import com.evsafen.sdk.videolib.model.VideoConstants;
import com.evsafen.sdk.videolib.model.event.EventJSCloseRecord;
import com.evsafen.sdk.videolib.model.event.EventRecordCancel;
import com.evsafen.sdk.videolib.model.event.EventRecordComplete;
import com.evsafen.sdk.videolib.utils.PermissionUtil;
import com.evsafen.sdk.videolib.utils.RxBus;
import com.garronix.multiselectimage.R;
import com.obdetro.react.modules.videorecorder.IVideoRecordCallback;

import rx.Subscription;
import rx.functions.Action1;

/**
 * The recorder screen of the VideoRecorder module: a camera preview and one button that starts and
 * stops the recording. It ends with EventRecordComplete, or with EventRecordCancel (100 left, 405
 * no camera or microphone, the recorder's code on failure); EventJSCloseRecord closes it and
 * drops a recording under way.
 */
public class VideoRecorderActivity extends Activity implements IVideoRecordCallback {
    private static final String EXTRA_MAX_DURATION = "maxDuration";

    /**
     * The same instance the player screen flags as playing; this screen starts and stops its
     * recordings.
     */
    private final RecordManager mRecordManager = RecordManager.getInstance();
    private Subscription mCloseSubscription;
    private Button mButton;
    /**
     * Set by the first outcome or by a close request; later callbacks and onDestroy then post
     * nothing.
     */
    private boolean mEnded;

    public static void actionLaunch(Context context, int maxDuration) {
        Intent intent = new Intent(context, VideoRecorderActivity.class);
        intent.putExtra(EXTRA_MAX_DURATION, maxDuration);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCloseSubscription = RxBus.getDefault().toObserverable(EventJSCloseRecord.class).subscribe(new Action1<EventJSCloseRecord>() {
            @Override
            public void call(EventJSCloseRecord event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Set before finish so that onDestroy does not post a cancel for a close
                        // that JS asked for itself.
                        mEnded = true;
                        finish();
                    }
                });
            }
        });
        // Checked after subscribing, so a close request still reaches a screen that stops here.
        // onRecordError posts the 405 cancel and finishes, and onDestroy then adds nothing.
        if (!PermissionUtil.hasCameraPermission() || !PermissionUtil.hasAudioPermission()) {
            onRecordError(VideoConstants.CODE_405, "no camera or microphone permission");
            return;
        }
        FrameLayout root = new FrameLayout(this);
        VideoView preview = new VideoView(this);
        root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mButton = new Button(this);
        mButton.setText(R.string.video_record_start);
        root.addView(mButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
        // Uses DEFAULT_MAX_DURATION when launched without the extra; this activity receives the
        // stop and error reports.
        mRecordManager.setSurfaceView(this, preview,
                getIntent().getIntExtra(EXTRA_MAX_DURATION, VideoConstants.DEFAULT_MAX_DURATION), this);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button toggles the state: a tap while recording stops it, any other tap
                // starts one.
                if (mRecordManager.isRecording()) {
                    mRecordManager.stopRecord(true);
                } else {
                    mRecordManager.startRecording();
                    // The label changes only if the start took effect, so a failed start leaves
                    // the button reading start.
                    if (mRecordManager.isRecording()) {
                        mButton.setText(R.string.video_record_stop);
                    }
                }
            }
        });
    }

    @Override
    public void onRecordStop(String path, int duration, boolean silence) {
        // A silent stop, or one that comes after the screen has already ended, posts nothing, so a
        // stop that follows an error or a close cannot add a second outcome.
        if (silence || mEnded) {
            return;
        }
        mEnded = true;
        RxBus.getDefault().post(new EventRecordComplete(path, duration));
        finish();
    }

    @Override
    public void onRecordError(int code, String msg) {
        if (mEnded) {
            return;
        }
        mEnded = true;
        RxBus.getDefault().post(new EventRecordCancel(code, msg));
        finish();
    }

    @Override
    protected void onDestroy() {
        mCloseSubscription.unsubscribe();
        // A recording still running when the screen goes away is stopped before the manager is
        // released.
        if (mRecordManager.isRecording()) {
            mRecordManager.stopRecord(false);
        }
        mRecordManager.onDestory();
        // Reached when the user leaves without any outcome, e.g. back pressed mid-recording; a 100
        // cancel is then posted.
        if (!mEnded) {
            mEnded = true;
            RxBus.getDefault().post(new EventRecordCancel(VideoConstants.CODE_100, "cancel"));
        }
        super.onDestroy();
    }
}
