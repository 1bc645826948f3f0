/*
 * Exposes text-to-speech to JavaScript as RNXSpeechManager. The constructor creates a synthesizer
 * whose init listener sets isInit. addSpeecherTask then speaks a string and leaves its promise in
 * mPromise, which the synthesis listener settles when speaking ends. Because mPromise is shared
 * between the call and the listener, only one speech request is tracked at a time. Engine
 * parameters are reapplied before every request.
 */
package com.obdetro.react.modules.speecher;

import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.evsafen.sdk.utils.Log;

/**
 * SpeecherModule 讯飞语音播放封装
 */

public class SpeecherModule extends ReactContextBaseJavaModule {
    private static String TAG = "SpeecherModule";
    // 语音合成对象
    private SpeechSynthesizer mTts;
    /**
     * Promise of the request now being spoken; addSpeecherTask writes it and mTtsListener reads
     * it.
     */
    private Promise mPromise;
    private boolean isInit = false;
    private String mEngineType = "local";



    public SpeecherModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Success is reported later through mTtsInitListener, which sets isInit only when the code
        // is 0.
        mTts = SpeechSynthesizer.createSynthesizer(reactContext, mTtsInitListener);
    }

    @Override
    public String getName() {
        return "RNXSpeechManager";
    }

    /**
     * init listener
     */
    private InitListener mTtsInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d(TAG, "InitListener init() code = " + code);
            // A nonzero code leaves isInit false, so addSpeecherTask keeps rejecting unless
            // getSynthesizer later returns an instance.
            if (code != 0) {
                Log.e(TAG, "onInit: failed");
            } else {
                // 初始化成功
                isInit = true;
            }
        }
    };

    /**
     * 合成回调监听。
     */
    private SynthesizerListener mTtsListener = new SynthesizerListener() {

        @Override
        public void onCompleted (SpeechError error) {
            // Only the promise of the most recent addSpeecherTask call is settled; an earlier one
            // is rejected when it is replaced.
            if (error == null) {
                if(mPromise!=null) {
                    mPromise.resolve("Completed");
                }
            } else if (error != null) {
                if(mPromise!=null) {
                    mPromise.reject(error.getPlainDescription(true));
                }

            }
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {

        }

        @Override
        public void a() {

        }

        @Override
        public void b() {

        }

        @Override
        public void c() {

        }

    };

    @ReactMethod
    public void addSpeecherTask(String text, final Promise promise) {
        try{
            if(TextUtils.isEmpty(text)){
                promise.reject("text is null");
                return;
            }
            // An existing shared synthesizer counts as initialized even when the init callback has
            // not reported success.
            if(SpeechSynthesizer.getSynthesizer()!=null){
                isInit = true;
            }
            if (mTts == null || !isInit) {
                promise.reject("tts is not init");
                return;
            }
            // Stored before speaking so the listener can settle this call; a new call rejects and
            // replaces it.
            if (mPromise != null && mPromise != promise) {
                mPromise.reject("interrupted by a new speech task");
            }
            mPromise = promise;
            // 设置参数
            setParam();
            // A return of 0 means the text was accepted, and the promise is then settled later in
            // onCompleted; any other code is rejected at once below.
            int code = mTts.startSpeaking(text, mTtsListener);
            if (code != 0) {
                // The slot is cleared only while it still holds this promise, so the listener
                // cannot settle a promise that was already rejected here.
                if (mPromise == promise) {
                    mPromise = null;
                }
                promise.reject("startSpeaking failed, code = " + code);
            }
        }catch (Exception e) {
            // Any exception thrown on the way, including one from setParam, rejects with that
            // exception's message.
            promise.reject(e.getMessage());
        }

    }

    /**
     * 参数设置
     */
    private void setParam() {
        // 设置参数
        mTts.setParameter("params", null);
        // 设置使用本地引擎
        mTts.setParameter("engine_type", "local");
        //设置发音人
        mTts.setParameter("voice_name", "");
        //设置播放器音频流类型
        String stream = String.valueOf(AudioManager.STREAM_MUSIC);
        // Synthesized audio plays on the music stream, and the request_audio_focus setting asks
        // for audio focus before playback.
        mTts.setParameter("stream_type", stream);
        // 设置播放合成音频打断音乐播放
        mTts.setParameter("request_audio_focus", "true");
    }


}
