/*
 * Lazily builds one process-wide SoundPool with a single stream, loads the click sound into it and
 * plays it on request. A request made before loading finishes only sets a pending flag, which the
 * load-complete listener consumes, so several early requests still give one play.
 */
package com.obdetro.react.modules.sysutils;

import android.content.Context;
import android.media.SoundPool;

import com.garronix.rnx_adr.R;

/**
 * Plays the short click sound of the React Native screens (res/raw/pub_react_click); a play asked
 * for before the sound has loaded happens once it has.
 */
public class SoundManager {
    private static SoundManager sInstance;

    private final SoundPool mSoundPool;
    private final int mSoundId;
    private boolean mLoaded;
    private boolean mPending;

    public static synchronized SoundManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SoundManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private SoundManager(Context context) {
        mSoundPool = new SoundPool.Builder().setMaxStreams(1).build();
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Locks the same monitor as the synchronized playRing, so a request cannot set
                // mPending after the listener has already checked it.
                synchronized (SoundManager.this) {
                    // A nonzero status means the load failed; mLoaded stays false and later
                    // requests are only queued.
                    mLoaded = status == 0;
                    if (mLoaded && mPending) {
                        mPending = false;
                        play();
                    }
                }
            }
        });
        mSoundId = mSoundPool.load(context, R.raw.pub_react_click, 1);
    }

    public synchronized void playRing() {
        if (mLoaded) {
            play();
        } else {
            mPending = true;
        }
    }

    private void play() {
        mSoundPool.play(mSoundId, 1f, 1f, 1, 0, 1f);
    }
}
