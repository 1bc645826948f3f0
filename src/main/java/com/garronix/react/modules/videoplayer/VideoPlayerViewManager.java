/*
 * Exposes RNXVideoView to React as a native view registered as RNXVideoViewManager, plus
 * imperative methods that take a view tag. Each method resolves the tag to a view through
 * UIManagerAdapter, then acts on view.getVideoPlayer(), rejecting or logging when either is null.
 * setVideoResource looks up a player by id in RNXVideoPlayer.players and calls bindVideoView with
 * the view. Seek promises are grouped per player in mPendingSeeks and resolved when the player
 * reports a completed seek. Dropped views are released, and constants export the fill-mode strings
 * and the direct event names.
 */
package com.garronix.react.modules.videoplayer;

import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.obdetro.react.adapter.UIManagerAdapter;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoPlayerViewManager extends SimpleViewManager<RNXVideoView> {

    private static final String VIDEO_PLAYER_CLASS = "RNXVideoViewManager";
    /**
     * Context for resolveView. It starts as the application context and is overwritten by each
     * createViewInstance.
     */
    private ReactContext mReactContext;
    /**
     * Promises waiting for a seek to finish, keyed by player. An entry is created on the first
     * pending seek and removed as a whole on completion.
     */
    private final Map<RNXVideoPlayer, List<Promise>> mPendingSeeks = new HashMap<>();

    public VideoPlayerViewManager(ReactApplicationContext reactContext) {
        mReactContext = reactContext;
    }

    /**
     * Only stores the mode on the view; it takes effect at the view's next applyFileMode, for
     * example on a layout change.
     */
    @ReactProp(name = "fillMode")
    public void setFillMode(RNXVideoView videoVie, String fillMode) {
        videoVie.setFillMode(fillMode);
    }


    @Override
    protected RNXVideoView createViewInstance(ThemedReactContext reactContext) {
        mReactContext = reactContext;
        return new RNXVideoView(reactContext);
    }


    @Override
    public void onDropViewInstance(RNXVideoView view) {
        super.onDropViewInstance(view);

        // Frees the view's Surface and SurfaceTexture after React's own drop handling.
        view.release();
        Log.u("RNXVideoPlayer", String.format(Locale.CHINA, "<Mo> DropVideoView:%s", view.hashCode()));
    }

    @ReactMethod
    public void setVideoResource(final int viewTag, final ReadableMap playResource, final Promise promise) {
        // Requires "url" and "playerid"; "headers" is optional and each of its values is read as a
        // string. Any Throwable, including a missing key, rejects with code setVideoResource.
        resolveView(viewTag, new UIManagerAdapter.ResolveViewAdapter<RNXVideoView>() {
            @Override
            public void onResolveView(RNXVideoView view) {
                try {
                    if (view != null) {
                        // The view is made visible before validation, so it stays visible even if
                        // the call is then rejected.
                        view.setVisibility(View.VISIBLE);
                        String url = playResource.getString("url");
                        int playerId = playResource.getInt("playerid");
                        ReadableMap headersMap = null;
                        if (playResource.hasKey("headers")) {
                            headersMap = playResource.getMap("headers");
                        }
                        Map<String, String> headers = new HashMap<>();
                        if (headersMap != null) {
                            ReadableMapKeySetIterator iterator = headersMap.keySetIterator();
                            while (iterator.hasNextKey()) {
                                String key = iterator.nextKey();
                                String value = headersMap.getString(key);
                                headers.put(key, value);
                            }
                        }
                        // The player must already be registered under playerid; otherwise the
                        // promise is rejected with TOFAST and the view is left unbound.
                        RNXVideoPlayer videoPlayer = RNXVideoPlayer.players.get(playerId);
                        if (videoPlayer == null) {
                            promise.reject("TOFAST", "it is too fast operation to action");
                            return;
                        }
                        videoPlayer.setPlayerUrl(url, headers);

                        videoPlayer.bindVideoView(view);
                        promise.resolve("succ");
                    } else {
                        promise.reject("videoView is null", "videoView is null");
                    }
                } catch (Throwable e) {
                    promise.reject("setVideoResource", e);
                    Log.e("setVideoResource", ErrorStackUtil.getCrashStack(e));
                }
            }
        });

    }

    @ReactMethod
    public void start(final int viewTag) {
        // No promise: a missing player or a failure is only logged, never reported back to
        // JavaScript.
        resolveView(viewTag, new UIManagerAdapter.ResolveViewAdapter<RNXVideoView>() {
            @Override
            public void onResolveView(RNXVideoView view) {
                if (view != null) {
                    try {
                        Log.d("mediaplayer", "start");

                        RNXVideoPlayer videoPlayer = view.getVideoPlayer();
                        if (videoPlayer != null) {
                            videoPlayer.startPlay();
                        } else {
                            Log.d("mediaplayer", "it is too fast operation to action");
                        }
                    } catch (Throwable e) {
                        Log.e("start", ErrorStackUtil.getCrashStack(e));
                    }
                }
            }
        });
    }

    @ReactMethod
    public void pause(final int viewTag) {
        // Same pattern as start: results and failures are only logged.
        resolveView(viewTag, new UIManagerAdapter.ResolveViewAdapter<RNXVideoView>() {
            @Override
            public void onResolveView(RNXVideoView view) {
                if (view != null) {
                    try {
                        Log.d("mediaplayer", "pause");
                        RNXVideoPlayer videoPlayer = view.getVideoPlayer();
                        if (videoPlayer != null) {
                            videoPlayer.pause();
                        } else {
                            Log.d("mediaplayer", "it is too fast operation to action");
                        }
                    } catch (Throwable e) {
                        Log.e("pause", ErrorStackUtil.getCrashStack(e));
                    }
                }
            }
        });
    }

    @ReactMethod
    public void seekTo(final int viewTag, final double curPos, final Promise promise) {
        resolveView(viewTag, new UIManagerAdapter.ResolveViewAdapter<RNXVideoView>() {
            @Override
            public void onResolveView(final RNXVideoView view) {
                try {
                    Log.d("mediaplayer", "seekTo");
                    if (view != null) {
                        // Out-of-range times resolve rather than reject, using code 1 (below zero)
                        // or code 2 (past the duration). Success later resolves with code 0.
                        if (curPos < 0) {
                            WritableMap result = Arguments.createMap();
                            result.putInt("code", 1);
                            result.putString("message", "时间点小于0");
                            promise.resolve(result);
                            return;
                        }

                        final RNXVideoPlayer videoPlayer = view.getVideoPlayer();
                        if (videoPlayer == null) {
                            promise.reject("TOFAST", "it is too fast operation to action");
                            return;

                        }

                        // curPos is compared directly with getDuration and later truncated to
                        // long, so both use the player's time unit. For example, 12.7 is passed to
                        // the player as 12.
                        if (curPos > videoPlayer.getDuration()) {
                            WritableMap result = Arguments.createMap();
                            result.putInt("code", 2);
                            result.putString("message", "时间点超出视频总时长");
                            promise.resolve(result);
                            return;
                        }

                        // The promise resolves only when the player reports a seek as complete;
                        // the listener is set before seekTo and settles every pending seek.
                        List<Promise> pending = mPendingSeeks.get(videoPlayer);
                        // Promises from seeks issued before an earlier seek completes share one
                        // list.
                        if (pending == null) {
                            pending = new ArrayList<>();
                            mPendingSeeks.put(videoPlayer, pending);
                        }
                        pending.add(promise);
                        // The listener is replaced on each call. Because it settles the whole
                        // list, one completion resolves every queued promise. For example, two
                        // rapid seeks both resolve on the first completion, and a second
                        // completion finds no list and returns.
                        videoPlayer.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
                            @Override
                            public void onSeekComplete(IMediaPlayer mp) {
                                videoPlayer.log("onSeekCompleted");
                                // Removing the entry before resolving ensures no promise is
                                // resolved twice.
                                List<Promise> done = mPendingSeeks.remove(videoPlayer);
                                if (done == null) {
                                    return;
                                }
                                for (Promise p : done) {
                                    WritableMap result = Arguments.createMap();
                                    result.putInt("code", 0);
                                    result.putString("message", "成功");
                                    p.resolve(result);
                                }
                            }
                        });
                        // The listener and the pending entry are set before the seek starts, so a
                        // completion that arrives immediately still finds them.
                        videoPlayer.seekTo((long) (curPos));
                    } else {
                        promise.reject("videoView is null", "videoView is null");
                    }
                } catch (Throwable e) {
                    promise.reject("seekTo", e);
                    Log.e("seekTo", ErrorStackUtil.getCrashStack(e));
                }
            }
        });
    }

    /**
     * 设置视频播放速率
     *
     * @param viewTag 根据view获取对应的VideoPlayer
     * @param speed   播放速率, 正常1.0
     * @param promise 成功与否
     */
    @ReactMethod
    public void setSpeed(final int viewTag, final double speed, final Promise promise) {
        resolveView(viewTag, new UIManagerAdapter.ResolveViewAdapter<RNXVideoView>() {
            @Override
            public void onResolveView(final RNXVideoView view) {
                Log.d("mediaplayer", "setSpeed: " + speed);
                // Unlike the methods above, failures here use numeric string codes: -1001 for no
                // view, -1002 for no player, -1003 for an exception.
                if (view == null) {
                    promise.reject("-1001", "view is null");
                    return;
                }

                RNXVideoPlayer videoPlayer = view.getVideoPlayer();
                if (videoPlayer == null) {
                    promise.reject("-1002", "no video resource");
                    return;
                }
                // Only Exception is caught here, so an Error thrown by the player is not turned
                // into a rejection.
                try {
                    videoPlayer.setSpeed((float) speed);
                    promise.resolve("succ");
                } catch (Exception e) {
                    promise.reject("-1003", "error: " + ErrorStackUtil.getCrashStack(e));
                }
            }
        });
    }

    /**
     * 设置左右声道的音量
     *
     * @param viewTag     根据view获取对应的VideoPlayer
     * @param leftVolume  左声道
     * @param rightVolume 右声道
     * @param promise     成功与否
     */
    @ReactMethod
    public void setVolume(final int viewTag, final double leftVolume, final double rightVolume, final Promise promise) {
        resolveView(viewTag, new UIManagerAdapter.ResolveViewAdapter<RNXVideoView>() {
            @Override
            public void onResolveView(final RNXVideoView view) {
                Log.d("mediaplayer", "setVolume(" + leftVolume + ", " + rightVolume + ")");
                if (view == null) {
                    promise.reject("-1001", "view is null");
                    return;
                }

                RNXVideoPlayer videoPlayer = view.getVideoPlayer();
                if (videoPlayer == null) {
                    promise.reject("-1002", "no video resource");
                    return;
                }
                try {
                    // The two channels are set independently; each double is narrowed to float.
                    videoPlayer.setVolume((float) leftVolume, (float) rightVolume);
                    promise.resolve("succ");
                } catch (Exception e) {
                    promise.reject("-1003", "error: " + ErrorStackUtil.getCrashStack(e));
                }
            }
        });
    }


    @ReactMethod
    public void getDuration(final int viewTag, final Promise promise) {
        resolveView(viewTag, new UIManagerAdapter.ResolveViewAdapter<RNXVideoView>() {
            @Override
            public void onResolveView(final RNXVideoView view) {
                if (view != null) {
                    try {
                        RNXVideoPlayer videoPlayer = view.getVideoPlayer();
                        if (videoPlayer != null) {
                            // Resolves the raw duration as a double in the player's unit, the same
                            // value seekTo checks against.
                            double duration = videoPlayer.getDuration();
                            promise.resolve(duration);
                            Log.d("mediaplayer", String.format("getDuration duration:%s", duration));
                        } else {
                            promise.reject("TOFAST", "it is too fast operation to action");
                        }
                    } catch (Throwable e) {
                        promise.reject("getDuration", e);
                        Log.e("getDuration", ErrorStackUtil.getCrashStack(e));
                    }
                } else {
                    promise.reject("videoView is null", "videoView is null");
                }
            }
        });

    }


    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Maps each event's top-level name to the registration name that JavaScript handlers
        // attach to; both come from JSEvents.Name.
        return MapBuilder.of(
                JSEvents.Name.VOLUME_UPDATE.top, MapBuilder.of("registrationName", JSEvents.Name.VOLUME_UPDATE.desc),
                JSEvents.Name.PROGRESS_UPDATE.top, MapBuilder.of("registrationName", JSEvents.Name.PROGRESS_UPDATE.desc),
                JSEvents.Name.STATUS_UPDATE.top, MapBuilder.of("registrationName", JSEvents.Name.STATUS_UPDATE.desc),
                JSEvents.Name.ERROR_UPDATE.top, MapBuilder.of("registrationName", JSEvents.Name.ERROR_UPDATE.desc),
                JSEvents.Name.BUFFERING_UPDATE.top, MapBuilder.of("registrationName", JSEvents.Name.BUFFERING_UPDATE.desc)
        );
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {

        // These are the same strings RNXVideoView compares against, so JavaScript can pass them
        // back unchanged as fillMode.
        return MapBuilder.<String, Object>of(
                "playerFillModeAspect", "ASPECT",
                "playerFillModeAspectFill", "ASPECT_FILL",
                "playerFillModeResize", "RESIZE"
        );
    }

    private void resolveView(int viewTag, UIManagerAdapter.ResolveViewAdapter<RNXVideoView> adapter) {
        // Tag lookup goes through UIManagerAdapter with the most recently stored context; each
        // method above relies on its callback delivering either the view or null.
        UIManagerAdapter.resolveViewUI(mReactContext, viewTag, adapter);
    }

    @Override
    public String getName() {
        // The name React registers this manager under; the view component and the imperative
        // methods are reached by it.
        return VIDEO_PLAYER_CLASS;
    }
}
