/*
 * Exposes video playback to JavaScript as the VideoPlayer module. openPlayer checks the request,
 * keeps the two JS callbacks and launches the player screen. Results come back later on the RxBus
 * as EventPlayVideo events, which the observer turns into calls on the stored callbacks. The
 * subscription is made in the constructor, dropped when the host is destroyed and made again on
 * the next resume.
 */
package com.evsafen.sdk.videolib;

import android.text.TextUtils;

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
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.videolib.activity.VideoPlayActivity;
import com.evsafen.sdk.videolib.media.recorder.RecordManager;
import com.evsafen.sdk.videolib.model.event.EventPlayVideo;
import com.evsafen.sdk.videolib.utils.RecorderUtil;
import com.evsafen.sdk.videolib.utils.RxBus;

import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class VideoPlayerModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private ReactContext mContext;
    private static final String MODULE_NAME = "VideoPlayer";
    /**
     * Completion callback from the latest accepted openPlayer call; it is invoked with no
     * arguments when an event of type 1 arrives.
     */
    private Callback mPComCallback;
    /**
     * Cancel callback from the latest accepted openPlayer call; it also receives type 3 errors as
     * a map with code and msg.
     */
    private Callback mPCancelCallback;

    /**
     * Holds the bus subscription; null means none is active, which onHostResume checks before
     * subscribing again.
     */
    private CompositeSubscription mSubscriptions;

    public VideoPlayerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        reactContext.addLifecycleEventListener(this);
        registerObserver();
    }

    @Override
    public void onHostResume() {
        // unRegisterObserver sets the field to null, so after a destroy this subscribes again;
        // while a subscription exists, nothing is added twice.
        if (mSubscriptions == null) {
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
    public void openPlayer(ReadableMap param, Callback pComCallback, Callback pCancelCallback) {
        // A rejected request answers only the cancel callback and leaves the stored callbacks as
        // they were: code 500 while playing, and 404 for a missing URL or a missing local file.
        if (RecordManager.getInstance().isPlaying()) {
            WritableMap writableMap = getWritableMap(500, mContext.getString(R.string.video_playing));
            if (pCancelCallback != null) {
                pCancelCallback.invoke(writableMap);
            }
            return;
        }
        if (param == null || !param.hasKey("url") || TextUtils.isEmpty(param.getString("url"))) {
            WritableMap writableMap = getWritableMap(404, mContext.getString(R.string.url_null));
            if (pCancelCallback != null) {
                pCancelCallback.invoke(writableMap);
            }
            return;
        }

        String url = param.getString("url");
        // Any URL starting with http, https included, skips the file check. Anything else is
        // treated as a local path, so a path that does not exist fails with 404 before the player
        // opens.
        if (!url.startsWith("http") && !RecorderUtil.isFileExist(url)) {
            WritableMap writableMap = getWritableMap(404, mContext.getString(R.string.local_video_not_found));
            if (pCancelCallback != null) {
                pCancelCallback.invoke(writableMap);
            }
            return;
        }

        mPComCallback = pComCallback;
        mPCancelCallback = pCancelCallback;
        Log.u(MODULE_NAME, String.format("actionLaunch:%s", url));
        VideoPlayActivity.actionLaunch(mContext, url);
    }

    private WritableMap getWritableMap(int code, String msg) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putInt("code", code);
        writableMap.putString("msg", msg);
        return writableMap;
    }

    @ReactMethod
    public void closePlayer(Callback callback) {
        // 2: close the player
        RxBus.getDefault().post(new EventPlayVideo(2));
        if (callback != null) {
            callback.invoke();
        }
    }

    private void registerObserver() {
        if (mSubscriptions == null) {
            mSubscriptions = new CompositeSubscription();
        }
        mSubscriptions.add(RxBus.getDefault().toObserverable(EventPlayVideo.class).subscribe(new Action1<EventPlayVideo>() {
            @Override public void call(EventPlayVideo event) {
                // 1: playback completed, 3: playback error
                switch (event.type) {
                    case 1:
                        RxBus.getDefault().post(new EventPlayVideo(2));
                        if (mPComCallback != null) {
                            mPComCallback.invoke();
                        }
                        break;
                    case 3:
                        RxBus.getDefault().post(new EventPlayVideo(2));
                        if (mPCancelCallback != null) {
                            mPCancelCallback.invoke(getWritableMap(event.code, event.msg));
                        }
                        break;
                }
            }
        }));
    }

    private void unRegisterObserver() {
        if (mSubscriptions != null && !mSubscriptions.isUnsubscribed()) {
            mSubscriptions.unsubscribe();
            mSubscriptions = null;
        }
    }
}
