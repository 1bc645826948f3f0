/*
 * Exposes video recording to JavaScript as the VideoRecorder module. openRecordView refuses to
 * start while a recording is in progress; otherwise it keeps the two JS callbacks and launches the
 * recorder screen with a maximum duration. Outcomes arrive later on the RxBus as
 * EventRecordComplete or EventRecordCancel, and the observers pass them to the stored callbacks.
 * closeRecordView posts EventJSCloseRecord to the bus. The subscriptions are made in the
 * constructor, dropped on host destroy and made again on resume.
 */
package com.evsafen.sdk.videolib;

import com.garronix.multiselectimage.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.evsafen.sdk.videolib.activity.VideoRecorderActivity;
import com.evsafen.sdk.videolib.media.recorder.RecordManager;
import com.evsafen.sdk.videolib.model.event.EventJSCloseRecord;
import com.evsafen.sdk.videolib.model.event.EventRecordCancel;
import com.evsafen.sdk.videolib.model.event.EventRecordComplete;
import com.evsafen.sdk.videolib.utils.RecorderUtil;
import com.evsafen.sdk.videolib.utils.RxBus;

import java.io.File;

import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class VideoRecorderModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private ReactContext mContext;
    private static final String MODULE_NAME = "VideoRecorder";
    private Callback mRCompleteCallback;
    private Callback mRCancelCallback;

    /**
     * Holds both bus subscriptions; after unRegisterObserver it stays non-null but unsubscribed, a
     * state that onHostResume checks for.
     */
    private CompositeSubscription mSubscriptions;

    public VideoRecorderModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        reactContext.addLifecycleEventListener(this);
        registerObserver();
    }

    @Override
    public void onHostResume() {
        // Adding to an unsubscribed CompositeSubscription unsubscribes the new subscription at
        // once, so a fresh one is created before registering.
        if (mSubscriptions == null || mSubscriptions.isUnsubscribed()) {
            mSubscriptions = new CompositeSubscription();
            registerObserver();
        }
    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {
        unRegisterObserver();
    }

    @Override public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void openRecordView(ReadableMap param, Callback rComCallback, Callback rCancelCallback) {
        // A request made during recording only answers the cancel callback, with code 500, and
        // keeps the callbacks of the recording in progress.
        if (RecordManager.getInstance().isRecording()) {
            if (rCancelCallback != null) {
                WritableMap writableMap = Arguments.createMap();
                writableMap.putInt("code", 500);
                writableMap.putString("msg", mContext.getString(R.string.recording));
                rCancelCallback.invoke(writableMap);
            }
            return;
        }

        mRCompleteCallback = rComCallback;
        mRCancelCallback = rCancelCallback;

        // 60 * 1000 = 60000 is used unless the param map holds maxDuration, whose int value is
        // passed on unchanged.
        int maxDuration = 60 * 1000;
        if (param != null && param.hasKey("maxDuration")) {
            maxDuration = param.getInt("maxDuration");
        }
        VideoRecorderActivity.actionLaunch(mContext, maxDuration);
    }

    @ReactMethod
    public void closeRecordView(Callback callback) {
        RxBus.getDefault().post(new EventJSCloseRecord());
        if (callback != null) {
            callback.invoke();
        }
    }

    private void registerObserver() {
        if (mSubscriptions == null) {
            mSubscriptions = new CompositeSubscription();
        }

        mSubscriptions.add(RxBus.getDefault().toObserverable(EventRecordComplete.class).subscribe(new Action1<EventRecordComplete>() {
            @Override public void call(EventRecordComplete event) {
                // The result map holds the thumbnail path from RecorderUtil, the video path, its
                // size and the event's duration.
                if (mRCompleteCallback != null) {
                    String thumbPath = RecorderUtil.getThumbPath(mContext, event.videoPath);
                    WritableMap writableMap = Arguments.createMap();
                    writableMap.putString("thumbnail", thumbPath);
                    writableMap.putString("filePath", event.videoPath);
                    // A missing file gives a size of 0; otherwise the byte length is sent as a
                    // double, since the bridge map holds no long values, so 1048576 bytes becomes
                    // 1048576.0.
                    double size = 0L;
                    File f = new File(event.videoPath);
                    if (f.exists()) {
                        size = (0.0 + f.length()) * 1.0;
                    }
                    writableMap.putDouble("fileSize", size);
                    writableMap.putInt("duration", event.duration);
                    mRCompleteCallback.invoke(writableMap);
                }
            }
        }));

        mSubscriptions.add(RxBus.getDefault().toObserverable(EventRecordCancel.class).subscribe(new Action1<EventRecordCancel>() {
            @Override public void call(EventRecordCancel event) {
                // Cancellation passes on the event's code and msg unchanged, in the same map shape
                // that openRecordView uses for its own 500 error.
                if (mRCancelCallback != null) {
                    WritableMap writableMap = Arguments.createMap();
                    writableMap.putInt("code", event.code);
                    writableMap.putString("msg", event.msg);
                    mRCancelCallback.invoke((writableMap));
                }
            }
        }));
    }

    private void unRegisterObserver() {
        if (mSubscriptions != null && !mSubscriptions.isUnsubscribed()) {
            mSubscriptions.unsubscribe();
        }
    }
}
