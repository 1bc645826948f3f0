/*
 * Provides the React Native view manager for video surfaces and the view-tag commands that act on
 * them. Each command first resolves a tag through UIManagerAdapter, then works on the player
 * returned by the view's getVideoPlayer. setVideoResource is where a view is bound to a player
 * that was created earlier by id. Commands that find no player are logged or rejected as too fast.
 * Seek promises wait per player in mPendingSeeks until that player reports seek completion.
 * Fill-mode constants and four direct event names are exported for JS.
 */
package com.garronix.react.modules.videoplayer.rn30;

import android.view.View;

import com.garronix.react.modules.videoplayer.JSEvents;
import com.garronix.react.modules.videoplayer.RNXVideoPlayer;
import com.garronix.react.modules.videoplayer.RNXVideoView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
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
   * Holds the application context at first. Each created view replaces it with its themed context,
   * so resolveView uses the most recently seen context.
   */
  private ReactContext mReactContext;
  /**
   * Promises waiting for a seek to finish, keyed by player instance. An entry is created on the
   * first pending seek and removed whole when that player reports completion.
   */
  private final Map<RNXVideoPlayer, List<Promise>> mPendingSeeks = new HashMap<>();

  @Override
  public String getName() {
    return VIDEO_PLAYER_CLASS;
  }

  public VideoPlayerViewManager(ReactApplicationContext reactContext) {
    mReactContext = reactContext;
  }

  @ReactProp(name = "fillMode")
  public void setFillMode(RNXVideoView videoView, String fillMode) {
    videoView.setFillMode(fillMode);
  }


  @Override
  protected RNXVideoView createViewInstance(ThemedReactContext reactContext) {
    mReactContext = reactContext;
    RNXVideoView videoView = new RNXVideoView(reactContext);
    return videoView;
  }

  @Override
  public void onDropViewInstance(RNXVideoView videoView) {
    super.onDropViewInstance(videoView);

    // The superclass hook runs before the view's own release. The log line identifies the view
    // only by its hash code.
    videoView.release();
    Log.u("RNXVideoPlayer", String.format(Locale.CHINA, "<\u71da> DropVideoView:%s", videoView.hashCode()));
  }

  @ReactMethod
  public void setVideoResource(int videoTag, final ReadableMap playResource, final Promise promise) {
    resolveView(videoTag, new UIManagerAdapter.ResolveViewAdapter<RNXVideoView>(){

      @Override
      public void onResolveView(RNXVideoView videoView) {
        try {
          if (videoView != null) {
            // The view is made visible before the player lookup, so it stays visible even when the
            // call is rejected as too fast.
            videoView.setVisibility(View.VISIBLE);
            String playUrl = playResource.getString("url");
            int playerId = playResource.getInt("playerid");
            ReadableMap headers = null;
            // The headers key is optional. When it is absent or null, the player gets an empty
            // map, so {url, playerid: 3} binds player 3 with no extra headers.
            if (playResource.hasKey("headers")) {
              headers = playResource.getMap("headers");
            }
            Map<String, String> heads = new HashMap<>();
            if (headers != null) {
              ReadableMapKeySetIterator it = headers.keySetIterator();
              while (it.hasNextKey()) {
                String key = it.nextKey();
                heads.put(key, headers.getString(key));
              }
            }

            RNXVideoPlayer videoPlayer = RNXVideoPlayer.players.get(playerId);
            if (videoPlayer == null) {
              // 为null，说明针对videoview设置当前video资源的时候，播放器还没准备好。该方法应该在调用播放器相关方法之后再调用
              promise.reject("TOFAST",  "it is too fast operation to action");
              return;
            }
            // The URL and headers are applied to the player before the view is bound to it.
            videoPlayer.setPlayerUrl(playUrl, heads);
            videoPlayer.bindVideoView(videoView);
            promise.resolve("succ");

          } else {
            promise.reject("videoView is null", "videoView is null");
          }
        } catch (Throwable e) {
          // Any Throwable becomes a rejection with code setVideoResource, and its stack is logged.
          promise.reject("setVideoResource", e);
          Log.e("setVideoResource", ErrorStackUtil.getCrashStack(e));
        }
      }});
  }

  @ReactMethod
  public void start(int videoTag) {
    // Fire-and-forget: with no promise, a null view is ignored silently, and a missing player or a
    // thrown error is only logged.
    resolveView(videoTag, new UIManagerAdapter.ResolveViewAdapter<RNXVideoView>() {
      @Override
      public void onResolveView(RNXVideoView videoView) {
        if (videoView != null) {
          try {
            Log.d("mediaplayer", "start");
            RNXVideoPlayer rnxVideoPlayer = videoView.getVideoPlayer();
            if (rnxVideoPlayer != null) {
              rnxVideoPlayer.startPlay();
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
  public void pause(int videoTag) {
      // Same contract as start: no result reaches JS, and nothing happens while the view has no
      // player.
      resolveView(videoTag, new UIManagerAdapter.ResolveViewAdapter<RNXVideoView>() {
        @Override
        public void onResolveView(RNXVideoView videoView) {
          if (videoView != null) {
            try {
              Log.d("mediaplayer", "pause");
              RNXVideoPlayer rnxVideoPlayer = videoView.getVideoPlayer();
              if(rnxVideoPlayer == null) {
                Log.d("mediaplayer", "it is too fast operation to action");
                return;
              }
              rnxVideoPlayer.pause();

            }  catch (Throwable e) {
              Log.e("pause", ErrorStackUtil.getCrashStack(e));
            }
          }
        }
      });
  }

  @ReactMethod
  public void seekTo(int videoTag, final double curPos, final Promise promise) {
    resolveView(videoTag, new UIManagerAdapter.ResolveViewAdapter<RNXVideoView>(){
      @Override
      public void onResolveView(RNXVideoView videoView) {
        try {
          Log.d("mediaplayer", "seekTo");
          // When the view is null the promise is rejected.
          if (videoView != null) {
            // Range errors resolve rather than reject: code 1 for a negative position, code 2 past
            // the duration, and code 0 on completion. Only a missing view, a missing player or an
            // exception rejects.
            if(curPos < 0) {
              WritableMap result = Arguments.createMap();
              result.putInt("code", 1);
              result.putString("message", "时间点小于0");
              promise.resolve(result);
              return;
            }

            RNXVideoPlayer videoPlayer = videoView.getVideoPlayer();
            if(videoPlayer == null) {
              promise.reject("TOFAST",  "it is too fast operation to action");
              return;
            }

            // The position is compared in the same unit getDuration reports. With a duration of
            // 60000, a request for 70000 resolves code 2, while 60000 still seeks.
            if(curPos > videoPlayer.getDuration()) {
              WritableMap result = Arguments.createMap();
              result.putInt("code", 2);
              result.putString("message", "时间点超出视频总时长");
              promise.resolve(result);
              return;
            }

            // The fractional part of curPos is dropped, e.g. 1500.9 becomes 1500.
            // The listener is set before seekTo is called, and every pending seek promise of this
            // player is resolved when a seek completes.
            List<Promise> pending = mPendingSeeks.get(videoPlayer);
            if (pending == null) {
              pending = new ArrayList<>();
              mPendingSeeks.put(videoPlayer, pending);
            }
            pending.add(promise);
            // Each call replaces the player's listener, and the listener drains the whole list. So
            // two seeks issued before any completion both resolve on the first completion, and a
            // later completion finds no entry and returns.
            videoPlayer.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
              @Override
              public void onSeekComplete(IMediaPlayer iMediaPlayer) {
                videoPlayer.log("onSeekCompleted");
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
                return;
              }
            });
            videoPlayer.seekTo((long)curPos);
          } else {
            promise.reject("videoView is null", "videoView is null");
          }
        } catch (Throwable e) {
          promise.reject("seekTo", e);
          Log.e("seekTo", ErrorStackUtil.getCrashStack(e));
        }
      }});
  }

  @ReactMethod
  public void setSpeed(int videoTag, final double speed, final Promise promise) {
    resolveView(videoTag, new UIManagerAdapter.ResolveViewAdapter<RNXVideoView>() {
      @Override
      public void onResolveView(RNXVideoView videoView) {
        Log.d("mediaplayer", "setSpeed: " + speed);
        // Error codes tell the failures apart: -1001 for no view, -1002 for no player on the view,
        // -1003 when the player throws. The JS double is narrowed to float.
        if(videoView == null) {
          promise.reject("-1001",  "view is null");
          return;
        }

        RNXVideoPlayer videoPlayer = videoView.getVideoPlayer();
        if(videoPlayer == null) {
          promise.reject("-1002",  "no video resource");
          return;
        }

        try {
          videoPlayer.setSpeed((float)speed);
          promise.resolve("succ");
        } catch (Exception e) {
          promise.reject("-1003",  "error: " + ErrorStackUtil.getCrashStack(e));
        }

      }
    });
  }


  @ReactMethod
  public void setVolume(int videoTag, final double leftVolume, final double rightVolume, final Promise promise) {
    resolveView(videoTag, new UIManagerAdapter.ResolveViewAdapter<RNXVideoView>() {
      @Override
      public void onResolveView(RNXVideoView videoView) {
        Log.d("mediaplayer", "setVolume(" + leftVolume + ", "+ rightVolume+")" );
        if(videoView == null) {
          promise.reject("-1001",  "view is null");
          return;
        }

        RNXVideoPlayer videoPlayer = videoView.getVideoPlayer();
        if(videoPlayer == null) {
          promise.reject("-1002",  "no video resource");
          return;
        }

        try {
          // Left and right volumes are narrowed to float and passed through, with no range check
          // here.
          videoPlayer.setVolume((float)leftVolume, (float)rightVolume);
          promise.resolve("succ");
        } catch (Exception e) {
          promise.reject("-1003",  "error: " + ErrorStackUtil.getCrashStack(e));
        }

      }
    });
  }

  @ReactMethod
  public void getDuration(int videoTag, final Promise promise) {
    resolveView(videoTag, new UIManagerAdapter.ResolveViewAdapter<RNXVideoView>() {
      @Override
      public void onResolveView(RNXVideoView videoView) {
        // When the view is null the getDuration promise is rejected.
        if (videoView != null) {
          try {
            RNXVideoPlayer videoPlayer = videoView.getVideoPlayer();
            if(videoPlayer == null) {
              promise.reject("TOFAST",  "it is too fast operation to action");
              return;
            }

            // Resolved as a double, in whatever unit the player's getDuration returns, and only
            // then logged.
            double duration = videoPlayer.getDuration();

            promise.resolve(duration);
            Log.d("mediaplayer", String.format("getDuration duration:%s", duration));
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

  /**
   * 导出监听事件 以及 前后对应注册方式
   */
  @Nullable
  @Override
  public Map getExportedCustomDirectEventTypeConstants() {
    // Maps each top-level event name to the prop name JS registers under, for the volume,
    // progress, status and error events.
    return MapBuilder.of(
            JSEvents.Name.VOLUME_UPDATE.top,
            MapBuilder.of("registrationName", JSEvents.Name.VOLUME_UPDATE.desc),
            JSEvents.Name.PROGRESS_UPDATE.top,
            MapBuilder.of("registrationName", JSEvents.Name.PROGRESS_UPDATE.desc),
            JSEvents.Name.STATUS_UPDATE.top,
            MapBuilder.of("registrationName", JSEvents.Name.STATUS_UPDATE.desc),
            JSEvents.Name.ERROR_UPDATE.top,
            MapBuilder.of("registrationName", JSEvents.Name.ERROR_UPDATE.desc)
            );
  }

  @Nullable
  @Override
  public Map<String, Object> getConstants() {
    // Exposes the three fill-mode strings as constants, matching the values setFillMode receives
    // through the fillMode prop.
    return MapBuilder.of(
            "playerFillModeAspect", "ASPECT",
            "playerFillModeAspectFill", "ASPECT_FILL",
            "playerFillModeResize", "RESIZE"
    );
  }


  /**
   * try to resolve tag and execute
   */
  private void resolveView(int tag, UIManagerAdapter.ResolveViewAdapter<RNXVideoView> adapter) {
    // Uses the current mReactContext, so whichever context the constructor or the latest
    // createViewInstance stored decides where the tag is looked up.
    UIManagerAdapter.resolveViewUI(mReactContext,
        tag,
        adapter);
    return;
  }


}
