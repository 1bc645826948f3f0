/*
 * Exposes Android stream volume controls to JavaScript. The constructor fetches the system
 * AudioManager once. The two getters resolve a promise with a stream's maximum or current volume,
 * and setVolume writes a level directly, passing the int type through unchanged as an AudioManager
 * stream constant.
 */
package com.obdetro.react.modules.audiomanager;

import android.content.Context;
import android.media.AudioManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AudioManagerModule extends ReactContextBaseJavaModule{

  private AudioManager mAudioManager;

  public AudioManagerModule(ReactApplicationContext reactContext){
    super(reactContext);
    mAudioManager = (AudioManager)reactContext.getSystemService(Context.AUDIO_SERVICE);
  }

  @Override
  public String getName(){
    return "AudioManagerModule";
  }

  @ReactMethod
  public void getMaxVolume(int type,Promise promise){
    promise.resolve(mAudioManager.getStreamMaxVolume(type));
  }

  @ReactMethod
  public void getVolume(int type, Promise promise) {
    promise.resolve(mAudioManager.getStreamVolume(type));
  }

  @ReactMethod
  public void setVolume(int type, int value) {
    // Flags of 0 change the level silently, with no volume panel shown and no sound played.
    mAudioManager.setStreamVolume(type, value, 0);
  }

}
