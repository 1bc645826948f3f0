/*
 * Bridges a VideoView-based recorder to React Native. createViewInstance attaches a RecordManager
 * to each view through its tag when audio and camera permissions are both granted; each
 * @ReactMethod then resolves the view from its react tag, and most of them read that tag back to
 * drive the recorder. startRecording and stopRecordingWithSave park their Promise in one shared
 * field, so the recorder callbacks onRecordStop and onRecordError can settle it. If no callback
 * consumes it during the call, the method resolves it with "succ" itself. onDropViewInstance
 * silently stops a running recording and then tears the recorder down.
 */
package com.obdetro.rn30.modules.videorecorder;

import android.content.Context;
import android.widget.VideoView;

import com.garronix.videolib.util.PermissionUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.obdetro.react.adapter.UIManagerAdapter;
import com.obdetro.react.modules.videorecorder.IVideoRecordCallback;
import com.obdetro.react.modules.videorecorder.RecordManager;
import com.obdetro.react.modules.videorecorder.RecorderUtil;
import com.evsafen.sdk.utils.Log;

import java.io.File;
import java.util.Locale;

public class RecordViewManager extends SimpleViewManager<VideoView> implements IVideoRecordCallback {

    public static final String TAG = "RecordViewManager";


    /**
     * Used for thumbnail paths in onRecordStop and for resolving views by react tag.
     */
    private ReactContext mReactContext;
    /**
     * Promise of the pending start or stop call, shared by every view of this manager; it is
     * nulled once settled, so a later callback with no waiting caller only logs.
     */
    private Promise promise;

    public RecordViewManager(ReactApplicationContext reactContext) {
        this.mReactContext = reactContext;
    }


    @Override
    public String getName() {
        return "RNXVideoRecordViewManager";
    }

    @Override
    protected VideoView createViewInstance(ThemedReactContext reactContext) {
        final VideoView videoView = new VideoView(reactContext);

        init(reactContext, videoView);
        return videoView;
    }


    private void init(Context context, final VideoView videoView) {
        // Without both permissions no RecordManager is set as the tag, so every method that reads
        // the tag rejects with "1003".
        boolean isAudioPremissionGranted = PermissionUtil.hasAudioPermission();

        if (!isAudioPremissionGranted) {
            return;
        }

        boolean isCameraPremissionGranted = PermissionUtil.hasCameraPermission();
        if (!isCameraPremissionGranted) {
            return;
        }
        RecordManager manager = new RecordManager();
        // The tag is the only link from a view to its recorder; the other methods and
        // onDropViewInstance get it back by casting view.getTag().
        videoView.setTag(manager);
        // This manager is registered as the callback that receives onRecordStop and onRecordError.
        manager.setSurfaceView(context, videoView, 3600000, this);


    }

    @Override
    public void onRecordStop(String videoPath, int duration, boolean isSilence) {
        Log.u(TAG, String.format(Locale.CHINA, "videoPath:%s duration:%d isSilence:%s hasPromise:%s", videoPath, duration, isSilence, promise != null));
        // A stop with no waiting caller, or one already answered, ends after the log.
        if (promise == null) {
            return;
        }
        // Resolves with {data: {filePath, duration, fileSize}}, plus thumbnail when it was
        // requested.
        WritableMap resultMap = Arguments.createMap();

        WritableMap dataMap = Arguments.createMap();
        dataMap.putString("filePath", videoPath);
        dataMap.putInt("duration", duration);
        // takeThumbnail holds the value from the most recent stopRecordingWithSave call.
        if (takeThumbnail) {
            dataMap.putString("thumbnail", RecorderUtil.getThumbPath(mReactContext, videoPath));
        }
        File file = new File(videoPath);
        // File.length gives 0 for a missing file, and the int cast wraps sizes above
        // Integer.MAX_VALUE bytes (about 2 GiB).
        dataMap.putInt("fileSize", (int) file.length());
        resultMap.putMap("data", dataMap);
        promise.resolve(resultMap);
        // Nulling the field tells the calling method that the promise was consumed, so it does not
        // resolve it a second time with "succ".
        promise = null;
    }

    /**
     * Written at the start of each stopRecordingWithSave call, before any check, so even a
     * rejected stop changes it.
     */
    private boolean takeThumbnail = false;

    @Override
    public void onRecordError(int errorCode, String msg) {
        Log.u(TAG, String.format(Locale.CHINA, "code:%d msg:%s hasPromise:%s", errorCode, msg, promise != null));
        if (promise == null) {
            return;
        }

        // The numeric code becomes the reject code string, e.g. 5 becomes "5".
        promise.reject(errorCode + "", msg);
        promise = null;

    }


    //析构
    @Override
    public void onDropViewInstance(VideoView view) {
        // The tag is null when permissions were missing at creation; then there is nothing to
        // release.
        RecordManager recordManager = (RecordManager) view.getTag();
        if (recordManager == null) {
            return;
        }
        // A running recording is stopped before onDestory.
        if (recordManager.isRecording()) {
            recordManager.stopRecordSilence();
        }
        recordManager.onDestory();

    }


    @ReactMethod
    public void setVideoResolution(int reactTag, final ReadableMap res, final Promise promise) {
        // The promise is settled inside the adapter once the view has been resolved, not when this
        // method returns.
        UIManagerAdapter.ResolveViewAdapter<VideoView> viewAdapter = new UIManagerAdapter.ResolveViewAdapter<VideoView>() {
            @Override
            public void onResolveView(VideoView view) {
                RecordManager recordManager = (RecordManager) view.getTag();
                if (recordManager == null) {
                    promise.reject("1003", "not support");
                    return;
                }
                // Both keys are checked before getInt is called; if either is missing, the call is
                // rejected with "1001" and nothing changes.
                if (!res.hasKey("width") || !res.hasKey("height")) {
                    promise.reject("1001", "param invalid");
                    return;
                }
                // Width and height are read as ints and passed on without range checks.
                recordManager.setRecordWidth(res.getInt("width"), res.getInt("height"));
                promise.resolve("succ");
            }
        };

        resolveView(reactTag, viewAdapter);
    }

    @ReactMethod
    public void setBitRate(int reactTag, final int bitRate, final Promise promise) {
        UIManagerAdapter.ResolveViewAdapter<VideoView> viewAdapter = new UIManagerAdapter.ResolveViewAdapter<VideoView>() {
            @Override
            public void onResolveView(VideoView view) {
                RecordManager recordManager = (RecordManager) view.getTag();
                if (recordManager == null) {
                    promise.reject("1003", "not support");
                    return;
                }
                // The bit rate is passed on as given.
                recordManager.setEncodingBitRate(bitRate);
                promise.resolve("succ");
            }
        };

        resolveView(reactTag, viewAdapter);
    }

    @ReactMethod
    public void setTorchMode(int reactTag, final boolean state, final Promise promise) {
        UIManagerAdapter.ResolveViewAdapter<VideoView> viewAdapter = new UIManagerAdapter.ResolveViewAdapter<VideoView>() {
            @Override
            public void onResolveView(VideoView view) {
                RecordManager recordManager = (RecordManager) view.getTag();
                if (recordManager == null) {
                    promise.reject("1003", "not support");
                    return;
                }
                recordManager.turnLight(state);

                promise.resolve("succ");
            }
        };

        resolveView(reactTag, viewAdapter);
    }


    @ReactMethod
    public void setCameraAtPosition(int reactTag, final boolean frontCamera, final Promise promise) {
        UIManagerAdapter.ResolveViewAdapter<VideoView> viewAdapter = new UIManagerAdapter.ResolveViewAdapter<VideoView>() {
            @Override
            public void onResolveView(VideoView view) {
                RecordManager recordManager = (RecordManager) view.getTag();
                if (recordManager == null) {
                    promise.reject("1003", "not support");
                    return;
                }
                // The camera is switched only when the current side differs, so repeating a call
                // with the same value leaves it in place.
                if ((frontCamera != recordManager.isFrontCamera())) {
                    recordManager.switchCamera();
                }
                promise.resolve("succ");
            }
        };

        resolveView(reactTag, viewAdapter);
    }

    @ReactMethod
    public void resetVideoCompressionSettings(int reactTag, final ReadableMap options, final Promise promise) {
        UIManagerAdapter.ResolveViewAdapter<VideoView> viewAdapter = new UIManagerAdapter.ResolveViewAdapter<VideoView>() {
            @Override
            public void onResolveView(VideoView view) {
                promise.reject("1003", "not support");
                promise.resolve("succ");
            }
        };

        resolveView(reactTag, viewAdapter);
    }

    @ReactMethod
    public void startRunning(int reactTag, final Promise promise) {
        UIManagerAdapter.ResolveViewAdapter<VideoView> viewAdapter = new UIManagerAdapter.ResolveViewAdapter<VideoView>() {
            @Override
            public void onResolveView(VideoView view) {
                promise.reject("1003", "not support");

                promise.resolve("succ");
            }
        };

        resolveView(reactTag, viewAdapter);
    }

    @ReactMethod
    public void stopRunning(int reactTag, final Promise promise) {
        UIManagerAdapter.ResolveViewAdapter<VideoView> viewAdapter = new UIManagerAdapter.ResolveViewAdapter<VideoView>() {
            @Override
            public void onResolveView(VideoView view) {
                promise.reject("1003", "not support");
                promise.resolve("succ");
            }
        };

        resolveView(reactTag, viewAdapter);
    }

    @ReactMethod
    public void pauseRecording(int reactTag, final Promise promise) {
        UIManagerAdapter.ResolveViewAdapter<VideoView> viewAdapter = new UIManagerAdapter.ResolveViewAdapter<VideoView>() {
            @Override
            public void onResolveView(VideoView view) {
                // Pausing is not supported: the recording goes on.
                promise.reject("1003", "not support");
            }
        };

        resolveView(reactTag, viewAdapter);
    }

    @ReactMethod
    public void resumeRecording(int reactTag, final Promise promise) {
        UIManagerAdapter.ResolveViewAdapter<VideoView> viewAdapter = new UIManagerAdapter.ResolveViewAdapter<VideoView>() {
            @Override
            public void onResolveView(VideoView view) {
                // As in pauseRecording: not supported.
                promise.reject("1003", "not support");
            }
        };

        resolveView(reactTag, viewAdapter);
    }


    @ReactMethod
    public void startRecording(int reactTag, final Promise promise) {
        UIManagerAdapter.ResolveViewAdapter<VideoView> viewAdapter = new UIManagerAdapter.ResolveViewAdapter<VideoView>() {
            @Override
            public void onResolveView(VideoView view) {
                RecordManager recordManager = (RecordManager) view.getTag();
                if (recordManager == null) {
                    promise.reject("1003", "not support");
                    return;
                }
                // A second start while recording is rejected with "1002", and any pending promise
                // is left as it is.
                if (recordManager.isRecording()) {
                    promise.reject("1002", "stop recording first");
                    Log.u(TAG, String.format(Locale.CHINA, "startRecordingWithFilePath:%s", recordManager.isRecording()));
                    return;
                }
                // The promise is stored before startRecording so that a callback fired
                // synchronously inside it can settle this promise.
                RecordViewManager.this.promise = promise;
                recordManager.startRecording();
                //回调未同步消费promise时，直接返回成功
                if (RecordViewManager.this.promise != null) {
                    // Cleared before resolving, so a later asynchronous onRecordStop or
                    // onRecordError for this call finds no promise and only logs.
                    RecordViewManager.this.promise = null;
                    promise.resolve("succ");
                }

            }
        };

        resolveView(reactTag, viewAdapter);
    }


    @ReactMethod
    public void stopRecordingWithSave(int reactTag, final boolean isSave, final boolean takeThumbnail, final Promise promise) {
        UIManagerAdapter.ResolveViewAdapter<VideoView> viewAdapter = new UIManagerAdapter.ResolveViewAdapter<VideoView>() {
            @Override
            public void onResolveView(VideoView view) {
                // Set before the tag and recording checks, so it applies to whichever onRecordStop
                // runs next.
                RecordViewManager.this.takeThumbnail = takeThumbnail;


                RecordManager recordManager = (RecordManager) view.getTag();
                if (recordManager == null) {
                    promise.reject("1003", "not support");
                    return;
                }
                // "1002" is shared by starting while already recording and by stopping while idle.
                if (!recordManager.isRecording()) {
                    promise.reject("1002", "start recording first");
                    Log.u(TAG, String.format(Locale.CHINA, "stopRecordingWithSave:%s", recordManager.isRecording()));
                    return;
                }

                // If onRecordStop runs synchronously inside stopRecord, the caller receives the
                // data map; otherwise it gets only "succ", and a later onRecordStop finds no
                // promise.
                RecordViewManager.this.promise = promise;
                recordManager.stopRecord(isSave);
                //回调未同步消费promise时，直接返回成功
                if (RecordViewManager.this.promise != null) {
                    RecordViewManager.this.promise = null;
                    promise.resolve("succ");
                }
            }
        };

        resolveView(reactTag, viewAdapter);
    }

    private void resolveView(int reactTag, final UIManagerAdapter.ResolveViewAdapter<VideoView> adapter) {
        // Every @ReactMethod here goes through this helper, which hands the react tag and its
        // adapter to UIManagerAdapter.resolveViewUI.
        UIManagerAdapter.resolveViewUI(mReactContext, reactTag, adapter);
    }

}
