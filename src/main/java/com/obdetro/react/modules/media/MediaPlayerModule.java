/*
 * Plays audio clips requested from JS one at a time, in level order. playAudioWithPath reuses a
 * cached file named by the URL's MD5 or downloads it with OkHttp. handleMusic then builds a
 * PriorityMediaPlayer on a dedicated HandlerThread and queues it. It starts playback when idle, or
 * preempts the current track for level 9. Queue, current player and pause flag are changed by
 * tasks posted to that thread. Each track's promise settles on completion, drop or prepare
 * failure. A timer armed at duration plus one second counts tracks that never report completion
 * and tells JS on every second miss.
 */
package com.obdetro.react.modules.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.utils.EventUtils;
import com.evsafen.sdk.tool.LogDog;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.MD5Util;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.File;
import java.io.IOException;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * MediaPlayerModule
 *
 * 该模块用来播放音乐文件
 * 具体播放机制：
 * 定义等级（1-9），可以根据service或者页面的重要程度定义该音乐的等级
 * 新的音乐按等级进入优先队列，等级越高越先播放
 * 若新的音乐等级为9且当前有音乐在播放，则停止播放当前音乐，改为播放队列中的下一首
 * 音乐接口会返回该音乐的地址，通过下载该音乐（若本地有缓存则直接播放），开始播放。若等级较低，则播放完成后继续播放。
 *
 */
public class MediaPlayerModule extends ReactContextBaseJavaModule {
    /**
     * Also returned by getName, so JS finds this module under the same string.
     */
    public static final String TAG = "MediaPlayerModule";
    private static final String MEDIA_DIR = "media";
    /**
     * Static, so it is shared by every module instance; it is created lazily and used only for the
     * one device model checked in releaseMusic.
     */
    private static ExecutorService sExecutorService;

    /**
     * The prepared player that is playing or paused; null when idle. Only playNextMusic sets it;
     * completion, drop and stopAndDropAllMedia clear it.
     */
    private PriorityMediaPlayer mCurrentMediaPlayer;

    /**
     * One queue per module instance, so each React instance plays only its own tracks; it is
     * touched mainly from mHandler's thread.
     */
    private Queue<PriorityMediaPlayer> mMediaQueue = new PriorityQueue<>();

    // 存放媒体文件的文件夹
    private File mDir;
    /**
     * Bound to the looper of the "MediaPlayer" thread started in the constructor; posting here
     * serializes queue and player changes.
     */
    private Handler mHandler;
    /**
     * Counts timeouts since the last completion; reset on completion and after each AudioTimeOut
     * event.
     */
    private AtomicInteger timeoutCount = new AtomicInteger();
    /**
     * Wall-clock start time in ms of the current track; 0 disables the early-finish check on
     * completion.
     */
    private AtomicLong playDuration = new AtomicLong();

    /**
     * Set by stopMedia, cleared by resumeMedia; while true, playNextMusic starts nothing and
     * queued tracks wait.
     */
    private boolean isPause = false;
    // start时计时，若后续没有callback触发则表示播放超时
    Runnable playTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            LogDog.u(TAG, "audio play timeout!");
            timeoutCount.getAndAdd(1);
            // Zeroed so the late completion, if it ever comes, skips the duration comparison.
            playDuration.set(0);
            // First timeout makes the count 1; the second makes it 2, sends AudioTimeOut with 2
            // and resets to 0.
            if(timeoutCount.get() == 2) {
                EventUtils.sendEventByProjectId(getReactApplicationContext(), getReactApplicationContext().getProjectId(), "AudioTimeOut", timeoutCount.get());
                timeoutCount.set(0);
                LogDog.u(TAG, "send event to js: AudioTimeOut");
            }
        }
    };

    public MediaPlayerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // getDir creates the private directory if it is missing; it holds downloads made without a
        // target folder.
        mDir = reactContext.getDir(MEDIA_DIR, Context.MODE_PRIVATE);
        HandlerThread handlerThread = new HandlerThread("MediaPlayer");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * 播放音乐，若本地没有将从该接口下载
     *
     * @param level musicUrl音乐的等级，范围 1-9，等级越高越快播放
     * @param musicUrl musicUrl 音乐url
     */
    @ReactMethod
    public void playAudio(final String musicUrl, final int level, final Promise promise){
        playAudioWithPath(musicUrl, level, null, promise);
    }

    @ReactMethod
    public void playAudioWithPath(final String musicUrl, final int level, final String targetFileDir, final Promise promise) {
        // Values such as 0 or 10 are rejected with ERROR_LEVEL before any file or network work.
        if (level > 9 || level < 1) {
            promise.reject("ERROR_LEVEL", "Level should between 1 ~ 9");
            return;
        }
        Log.i(TAG, String.format("playAudio: url=%s level=%s", musicUrl, level));
        // Hashing the URL gives each URL one fixed cache file name, so a repeat request for the
        // same URL finds the earlier download.
        final String md5 = MD5Util.MD5(musicUrl);
        final File mTempDir;
        final File fileObj;
        // Without a target folder the file goes to mDir and the temp file to the app cache dir;
        // with one, both live in that folder.
        if(TextUtils.isEmpty(targetFileDir)) {
            mTempDir = getReactApplicationContext().getCacheDir();
            fileObj = new File(mDir, md5);
        } else {
            fileObj = new File(targetFileDir, md5);
            mTempDir = fileObj.getParentFile();
        }
        // A cache hit skips the network entirely; any existing file with that name is played as
        // is.
        if (fileObj.isFile()) {
            handleMusic(fileObj, level, promise, musicUrl);
            return;
        }
        OkHttpClient okHttpClient = OkHttpClientProvider.getOkHttpClient();
        Request request = new Request.Builder()
                .url(musicUrl)
                .build();
        // The request runs asynchronously, and the callbacks come on an OkHttp thread; handleMusic
        // moves the work onto mHandler.
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, String.format("Download %s fail", musicUrl), e );
                promise.reject(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Log.e(TAG, String.format("Download %s fail, code=%s", musicUrl, response.code()) );
                    promise.reject("Error code", "Wrong response code " + response.code());
                    return;
                }
                ResponseBody body = response.body();
                if( body == null) {
                    promise.reject("Body no content", "Response do not have a body");
                    return;
                }
                try{
                    // Written to a temp path and renamed only after the full body is written, so a
                    // partial download never appears at fileObj, even when both are in one folder.
                    File tempFile = new File(mTempDir, md5 + ".tmp");
                    BufferedSource source = body.source();
                    BufferedSink bufferedSink = Okio.buffer(Okio.sink(tempFile));
                    bufferedSink.writeAll(source);
                    bufferedSink.close();
                    // If the rename fails the promise is rejected and nothing is queued.
                    if(tempFile.renameTo(fileObj)) {
                        Log.e(TAG, String.format("Download %s success", musicUrl));
                        handleMusic(fileObj, level, promise, musicUrl);
                    } else {
                        promise.reject("Cannot copy file", "Cannot copy file from tempDir to mediaedir");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    promise.reject(e);
                } finally {
                    if(body != null) {
                        try {
                            // Close failures are ignored; the promise has already been settled
                            // above.
                            body.close();
                        } catch (Exception e) {

                        }
                    }
                }
            }
        });
    }

    @ReactMethod
    public void getAudioList(final Promise promise) {
        WritableArray writableArray = Arguments.createArray();
        // The playing track is not listed, since playNextMusic polled it from the queue; an idle
        // empty queue rejects NO_AUDIO rather than resolving an empty array.
        if(mMediaQueue == null || mMediaQueue.isEmpty() ) {
            promise.reject("NO_AUDIO", "Cannot find any element");
            return;
        }
        // A PriorityQueue iterator does not visit in priority order, so this array is not the play
        // order.
        for(PriorityMediaPlayer player : mMediaQueue) {
            writableArray.pushString(player.mUrl);
        }
        promise.resolve(writableArray);
    }

    @ReactMethod
    public void getCurrentAudioInfo(Promise promise) {
        // Runs on the bridge thread without posting to mHandler.
        if(mCurrentMediaPlayer == null) {
            promise.reject("NO_CURRENT_AUDIO", "No playing audio");
            return;
        }
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("url", mCurrentMediaPlayer.mUrl);
        // Duration and position are MediaPlayer milliseconds, sent as doubles.
        writableMap.putDouble("duration", mCurrentMediaPlayer.getDuration());
        writableMap.putDouble("currentPosition", mCurrentMediaPlayer.getCurrentPosition());
        promise.resolve(writableMap);
    }

    private void handleMusic(final File file, final int level, final Promise promise, final String url) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A new player per request; its data source is set only when playNextMusic reaches
                // it.
                final PriorityMediaPlayer mediaPlayer = new PriorityMediaPlayer(level, file, url);
                LogDog.i(TAG, "handleMusic play");
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        LogDog.u(TAG, "play error, what:" + what + ",extra:" + extra);
                        EventUtils.sendEventByProjectId(getReactApplicationContext(), getReactApplicationContext().getProjectId(), "MediaPlayerError", what);
                        // Returning false makes MediaPlayer also call the completion listener, so
                        // a failed track still resolves, releases and advances the queue.
                        return false;
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(final MediaPlayer mp) {
                        if(mp != mediaPlayer) {
                            return;
                        }
                        LogDog.i(TAG, "remove playTimeOutRunnable");
                        // Completion was reported, so the pending timeout for this track is
                        // cancelled.
                        mHandler.removeCallbacks(playTimeOutRunnable);
                        timeoutCount.set(0);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    LogDog.i(TAG, String.format("Play %s complete", ((PriorityMediaPlayer)mp).mUrl)+",startTime:"+playDuration.get());

                                    if(playDuration.get()>0){
                                        try{
                                            // Example: started at 1000 and completed at 4000 gives
                                            // 3000 ms; for a 5000 ms clip that is shorter, so
                                            // PlayDurationError is sent with 3000.
                                            int playDurationTime = (int) (System.currentTimeMillis() - playDuration.get());
                                            LogDog.i(TAG, "playDurationTime:"+playDurationTime+",audio Duration:"+mediaPlayer.getDuration());
                                            if(playDurationTime < mediaPlayer.getDuration()){
                                                LogDog.u(TAG,"playDurationTime error");
                                                EventUtils.sendEventByProjectId(getReactApplicationContext(),getReactApplicationContext().getProjectId(),"PlayDurationError",playDurationTime);
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                    playDuration.set(0);
                                    ((PriorityMediaPlayer)mp).mPromise.resolve(null);
                                    // Released before clearing the field so the old player's
                                    // resources are freed before the next one is prepared.
                                    releaseMusic(mediaPlayer);
                                    mCurrentMediaPlayer = null;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    promise.reject(e);
                                }
                                // Outside the try, so the queue advances even if the cleanup above
                                // throws.
                                playNextMusic();
                            }
                        });
                    }
                });
                mediaPlayer.mPromise = promise;
                // PriorityQueue orders by compareTo, so the highest level is polled first.
                mMediaQueue.add(mediaPlayer);
                if (mCurrentMediaPlayer == null) {
                    playNextMusic();
                } else {
                    // A level-9 request preempts: the current track is rejected and released, and
                    // the queue head plays next. If level-9 tracks were already queued, the head
                    // may be an earlier one.
                    if (level == 9) {
                        // Posted to mHandler, so the drop runs after this task finishes.
                        dropCurrentMedia(null);
                    }
                }
            }
        });
    }

    /**
     * 丢弃当前播放媒体，播放队列的下一个媒体
     */
    @ReactMethod
    public void dropCurrentMedia(final Promise promise) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "dropCurrentMedia");
                // With nothing playing this only tries the next queued track; the caller's promise
                // resolves "succ" either way.
                if (mCurrentMediaPlayer != null) {
                    // The dropped track's playAudio promise settles here; it will not complete.
                    mCurrentMediaPlayer.mPromise.reject("MEDIA_DROPPED", "The audio was dropped");
                    releaseMusic(mCurrentMediaPlayer);
                    mCurrentMediaPlayer = null;
                }
                playNextMusic();
                if (promise != null) {
                    promise.resolve("succ");
                }
            }
        });
    }

    @ReactMethod
    public void stopMedia(final Promise promise){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG , "stopMedia");
                isPause = true;
                if(mCurrentMediaPlayer != null){
                    // Paused, not released, so resumeMedia can continue it from the same position.
                    mCurrentMediaPlayer.pause();
                }
                promise.resolve("succ");
            }
        });
    }

    @ReactMethod
    public void resumeMedia(final Promise promise) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "resumeMedia");
                isPause = false;
                if (mCurrentMediaPlayer != null) {
                    // Continues the paused player; with no current player, resuming starts the
                    // next queued track instead.
                    mCurrentMediaPlayer.start();
                }else{
                    playNextMusic();
                }
                promise.resolve("succ");
            }
        });
    }

    @ReactMethod
    public void stopAndDropAllMedia(final Promise promise) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "stopAndDropAllMedia()");

                if(mCurrentMediaPlayer != null) {
                    mCurrentMediaPlayer.mPromise.reject("MEDIA_DROPPED", "The audio was dropped");
                    releaseMusic(mCurrentMediaPlayer);
                    mCurrentMediaPlayer = null;
                }
                // Queued players were never prepared, so they are released without stop.
                for (PriorityMediaPlayer player : mMediaQueue) {
                    player.mPromise.reject("MEDIA_DROPPED", "The audio was dropped");
                    player.release();
                }
                mMediaQueue.clear();
                promise.resolve("succ");
            }
        });
    }

    private void playNextMusic() {//播放下一首
        if (isPause) {
            return;
        }
        final PriorityMediaPlayer nextMediaPlayer = mMediaQueue.poll();
        if (nextMediaPlayer == null) {
            return;
        }
        LogDog.i(TAG, "playNextMusic play");
        // The error listener set in handleMusic stays, so a failed track is told as
        // MediaPlayerError.
        playDuration.set(System.currentTimeMillis());
        LogDog.i(TAG, "Play "+nextMediaPlayer.mUrl);
        LogDog.i(TAG, "remove playTimeOutRunnable");
        mHandler.removeCallbacks(playTimeOutRunnable);
        try {
            nextMediaPlayer.setDataSource(getReactApplicationContext(), Uri.fromFile(nextMediaPlayer.mFile));
            // Synchronous prepare blocks the handler thread, holding back other posted tasks until
            // it returns.
            nextMediaPlayer.prepare();
            LogDog.i(TAG, "nextMediaPlayer.getDuration():" + nextMediaPlayer.getDuration());
            // Delay is duration plus 1000 ms: a 4200 ms clip times out at 5200 ms. An unknown
            // duration (0 or negative) arms no timer.
            if(nextMediaPlayer.getDuration() >0){//添加超时定时器
                LogDog.i(TAG, "add playTimeOutRunnable,delay:"+(nextMediaPlayer.getDuration()+1000));
                mHandler.postDelayed(playTimeOutRunnable, nextMediaPlayer.getDuration()+1000);
            }
        } catch (IOException| IllegalStateException e) {
            // On a prepare failure this track's promise is rejected and the next queued track
            // starts, so the queue does not stall.
            nextMediaPlayer.mPromise.reject(e);
            nextMediaPlayer.release();
            // Recursion repeats until one track prepares or the queue is empty.
            playNextMusic();
            return;
        }

        // Set before start so drop and stop calls posted later see this player.
        mCurrentMediaPlayer = nextMediaPlayer;
        nextMediaPlayer.start();
    }

    private void releaseMusic(final MediaPlayer player){
        if(player == null){
            return;
        }
        player.stop();
        // On this model release runs on a pool thread; stop stays synchronous on the caller's
        // thread.
        if("MiBOX3_PRO".equals(Build.MODEL)){
            if(sExecutorService == null) {
                sExecutorService = Executors.newCachedThreadPool();
            }
            sExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    player.release();
                }
            });
        }else{
            player.release();
        }
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     *
     * PriorityMediaPlayer是一个带有优先级的MediaPlayer
     * PriorityMediaPlayer的优先级的依据是等级，数字越高等级越大，级别越大则先获得执行
     */
    private static class PriorityMediaPlayer extends MediaPlayer implements Comparable<PriorityMediaPlayer> {

        int mLevel;
        public String mUrl;
        public File mFile;
        /**
         * Set in handleMusic after the listeners and before queueing; completion, drop or prepare
         * failure settles it.
         */
        Promise mPromise;

        public PriorityMediaPlayer(int level, File file, String url) {
            mLevel = level;
            mUrl = url;
            mFile = file;
        }

        @Override
        public int compareTo(PriorityMediaPlayer o) {
            // Reversed subtraction puts higher levels first: comparing level 3 with 9 gives 9-3=6,
            // so 9 comes before 3. For equal levels the PriorityQueue order is unspecified, not
            // first-in-first-out.
            return o.mLevel - mLevel;
        }
    }
}
