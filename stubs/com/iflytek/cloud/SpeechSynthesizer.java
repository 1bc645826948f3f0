// Stand-in for the iFlytek speech synthesizer (an outside service): hands on to Android's TextToSpeech.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.UUID;

/**
 * Wraps one Android TextToSpeech engine, made on the first createSynthesizer call; later calls
 * return it and ignore their context and listener. Of the SynthesizerListener callbacks, only
 * onCompleted is ever called, with null on success, whereas the iFlytek SDK also reports buffering
 * and speaking progress.
 */
public class SpeechSynthesizer {
    private static SpeechSynthesizer sInstance;

    private final TextToSpeech mTts;
    private final Bundle mParams = new Bundle();
    private volatile boolean mReady;

    private SpeechSynthesizer(Context context, final InitListener listener) {
        mTts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                mReady = status == TextToSpeech.SUCCESS;
                if (listener != null) {
                    listener.onInit(mReady ? 0 : status);
                }
            }
        });
    }

    public static synchronized SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        if (sInstance == null) {
            sInstance = new SpeechSynthesizer(context, listener);
        }
        return sInstance;
    }

    /** The synthesizer once its engine is ready, else null. */
    public static synchronized SpeechSynthesizer getSynthesizer() {
        return sInstance != null && sInstance.mReady ? sInstance : null;
    }

    /**
     * "params" with null clears the settings; "stream_type" picks the audio stream. The others
     * (engine, voice, audio focus) have no counterpart in Android's engine.
     */
    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            mParams.clear();
        } else if ("stream_type".equals(key) && value != null) {
            mParams.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, Integer.parseInt(value));
        }
        return true;
    }

    public int startSpeaking(String text, final SynthesizerListener listener) {
        mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                listener.onCompleted(null);
            }

            @Override
            public void onError(String utteranceId) {
                listener.onCompleted(new SpeechError(TextToSpeech.ERROR));
            }

            @Override
            public void onError(String utteranceId, int errorCode) {
                listener.onCompleted(new SpeechError(errorCode));
            }
        });
        int result = mTts.speak(text, TextToSpeech.QUEUE_FLUSH, mParams, UUID.randomUUID().toString());
        return result == TextToSpeech.SUCCESS ? 0 : result;
    }
}
