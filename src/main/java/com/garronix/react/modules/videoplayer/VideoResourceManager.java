/*
 * Exposes a React Native module that lets JavaScript create video players and drive them by
 * numeric id. createVideoPlayer hands back an id, and each other method looks that id up in the
 * static RNXVideoPlayer.players table. The expected call order is create, set a URL, prepare, and
 * release. getResolution resolves at once when the player already has a frame size. Otherwise it
 * waits on a state listener until the player reaches state 2, fails or is released.
 */
package com.garronix.react.modules.videoplayer;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.evsafen.sdk.utils.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class VideoResourceManager extends ReactContextBaseJavaModule {

  public static final String REACT_CLASS = "RNXVideoPlayer";

  /**
   * Null until initialize() runs, where it is taken from the application context's JS module
   * registry.
   */
  private DeviceEventManagerModule.RCTDeviceEventEmitter mEventEmitter;

  public VideoResourceManager(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public void initialize() {
    mEventEmitter = getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
  }

  @ReactMethod
  public void createVideoPlayer(Promise promise) {
    // JS receives a map holding only playerid. Later calls pass that id back, and they do nothing,
    // or reject in getResolution, when RNXVideoPlayer.players has no entry for it.
    RNXVideoPlayer rnxVideoPlayer = new RNXVideoPlayer(getReactApplicationContext());
    WritableMap playerinfo = Arguments.createMap();
    playerinfo.putInt("playerid", rnxVideoPlayer.getPlayerId());
    promise.resolve(playerinfo);
  }

  @ReactMethod
  public void setVideoUrl(int playerId, String url) {
    Log.d("mediaplayer", String.format("setVideoUrl playerId:%s url:%s", playerId, url));

    RNXVideoPlayer player = RNXVideoPlayer.players.get(playerId);
    if(player != null) {
      player.setPlayerUrl(url);
    }
  }

  @ReactMethod
  public void setVideoUrlAndHeaders(int playerId, String url, ReadableMap headersMap, Promise promise) {
    Log.d("mediaplayer", String.format("setVideoUrl playerId:%s url:%s", playerId, url));

    RNXVideoPlayer player = RNXVideoPlayer.players.get(playerId);
    // Each header value is read with getString. A null headersMap gives the player an empty header
    // map.
    Map<String, String>  headers = new HashMap<>();

    if (headersMap != null) {
      ReadableMapKeySetIterator it = headersMap.keySetIterator();
      while (it.hasNextKey()) {
        String key = it.nextKey();
        headers.put(key, headersMap.getString(key));
      }
    }

    if(player != null) {
      player.setPlayerUrl(url, headers);
    }

    // Resolves with "succ" whether or not a player exists for playerId, so JS gets no signal about
    // an unknown id here.
    promise.resolve("succ");
  }

  @ReactMethod
  public void prepare(int playerId) {
    Log.d("mediaplayer", String.format("prepare playerId:%s", playerId));
    RNXVideoPlayer player = RNXVideoPlayer.players.get(playerId);
    if(player != null) {
      player.prepare();
    }
  }

  @ReactMethod
  public void releasePlayer(int playerId) {
    Log.d("mediaplayer", String.format("release playerId:%s", playerId));
    RNXVideoPlayer player = RNXVideoPlayer.players.get(playerId);
    if(player != null) {
      player.release();
    }
  }

  @ReactMethod
  public void getResolution(int playerid, Promise promise) {
    RNXVideoPlayer videoPlayer = RNXVideoPlayer.players.get(playerid);
    if (videoPlayer == null) {
      promise.reject("9", "videoSourceInvalid");
      return;
    }

    // Returns true only after it has resolved the promise. False means width or height is not yet
    // positive and the promise is still open.
    boolean isVideoSizeHasChanged = resolveResolution(videoPlayer, promise);
    if(!isVideoSizeHasChanged){
      // Resolution information needs be asynchronously obtained.
      videoPlayer.addStateChangeListener(new RNXVideoPlayer.StateChangeListener() {
        @Override
        public void onChange(int oldState, int newState) {
          // wait until the player reports state 2, an error or its release before settling
          if (newState != 2 && newState != VideoPlayerState.STATE_ERROR && newState != VideoPlayerState.STATE_RELEASED) {
            return;
          }
          videoPlayer.removeStateChangeListener(this);
          // In the error or released states this rejects without reading the size. In state 2 it
          // rejects only if the size is still not positive.
          if(newState != 2 || !resolveResolution(videoPlayer, promise)){
            promise.reject("8", "getResolutionError");
          }
        }
      });
    }
  }

  private boolean resolveResolution(RNXVideoPlayer videoPlayer, Promise promise){
    int w = videoPlayer.getVideoWidth();
    int h = videoPlayer.getVideoHeight();
    if (w > 0 && h > 0) {
      int r = videoPlayer.videoRotationChanged();
      // For a 90 or 270 degree rotation, width and height are exchanged in place with three XORs.
      // For example, 1920x1080 rotated 90 resolves as width 1080 and height 1920.
      if (r == 90 || r == 270) {
        //交换 width height
        w = w ^ h;
        h = h ^ w;
        w = w ^ h;
      }
      Log.d("mediaplayer", String.format(Locale.CHINA, "getResolution:%s width: %d height: %d", videoPlayer.getPlayerId(), w, h));
      WritableMap resWritableMap = Arguments.createMap();
      resWritableMap.putInt("width", w);
      resWritableMap.putInt("height", h);
      promise.resolve(resWritableMap);
      return true;
    }

    return false;
  }

  @Override
  public String getName() {
    // JS reaches this module by this name.
    return REACT_CLASS;
  }
}
