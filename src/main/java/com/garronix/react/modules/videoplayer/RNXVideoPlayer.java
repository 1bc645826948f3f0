/*
 * Wraps an IjkMediaPlayer as one React Native video player, tracks its playback in an integer
 * state machine, and reports status, error, buffering and progress events to JavaScript. The
 * constructor wires the native callbacks and registers the instance in the static players
 * registry. The expected call order is setPlayerUrl, then prepare, then restart or startPlay.
 * Native callbacks then move the state through preparing, prepared (paused on the first frame),
 * playing, buffering and completed. Two runnables share one handler: blockChecker, a watchdog that
 * fires once, 10 seconds after prepare or start, and progresser, which reports the position every
 * second while playing. release, also triggered by host destroy, tears down focus, registry entry
 * and lifecycle listener.
 */
package com.garronix.react.modules.videoplayer;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.util.SparseArray;
import android.view.Surface;
import android.webkit.CookieManager;

import com.garronix.react.modules.videoplayer.JSEvents.Error;
import com.garronix.react.modules.videoplayer.JSEvents.Name;
import com.garronix.react.modules.videoplayer.JSEvents.Play;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obdetro.react.modules.globalheader.GlobalHeaderManager;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

public class RNXVideoPlayer implements IVideoPlayer, LifecycleEventListener {

    /**
     * Header key for the WebView cookie; setPlayerUrl stores a cookie under it only when the
     * caller's headers have none.
     */
    private static final String COOKIE = "Cookie";

    /**
     * Receives the previous and the new state code from setState, and only when the state actually
     * changes.
     */
    public interface StateChangeListener {
        void onChange(int last, int cur);
    }

    /**
     * Delay in milliseconds before blockChecker runs, counted from prepare or from start.
     */
    private static final long MONITOR_CYCLE = 10000;
    public static final String TAG = "RNXVideoPlayer";
    // -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused,
    // 5 buffering while playing, 6 buffering while paused, 7 completed, 8 released
    private volatile int mCurrentState = 0;

    private final ReactApplicationContext context;

    /**
     * Per-player request headers; prepare puts them over the global headers, so these win on a key
     * clash.
     */
    private Map<String, String> mHeaders = new HashMap<>();

    private String mUrl;

    private RNXVideoView videoView;

    private boolean mIsEnterBackGroundPaused = false;
    /**
     * Last extra value from MEDIA_INFO_VIDEO_ROTATION_CHANGED, read back through
     * videoRotationChanged().
     */
    private int videoRotationChanged;

    /**
     * setState iterates over a copy of this list.
     */
    private List<StateChangeListener> stateChangeListeners = new ArrayList<>();

    /**
     * All callbacks are attached before any data source is set. mediacodec=1 enables hardware
     * decoding for every source, and the RTSP path later overrides it to 0.
     */
    public RNXVideoPlayer(ReactApplicationContext context) {
        this.context = context;
        context.addLifecycleEventListener(this);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mEventEmitter = context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);

        mMediaPlayer = new IjkMediaPlayer();

        mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
        mMediaPlayer.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
        mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
        mMediaPlayer.setOnErrorListener(mOnErrorListener);
        mMediaPlayer.setOnInfoListener(mOnInfoListener);
        mMediaPlayer.setOnSeekCompleteListener(onSeekCompleteListener);
        mMediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
        ((IjkMediaPlayer)mMediaPlayer).setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);

        // Ids come from a static counter starting at 0, so the first player gets 0 and the next 1.
        // The id keys the players registry until release removes it.
        mPlayerId = sPlayerCount++;

        players.put(mPlayerId, this);
        log("CreateVideoPlayer");
        // No view is bound yet, so this DEFAULT status goes through the device emitter as
        // PREPARE_UPDATE.
        sendEvent(Name.STATUS_UPDATE, Play.DEFAULT);
    }

    public int getPlayerId() {
        return mPlayerId;
    }

    /**
     * The surface is attached only once the view reports its texture available. From then on,
     * sendEvent targets this view's id instead of the global emitter.
     */
    public void bindVideoView(RNXVideoView videoView) {
        this.videoView = videoView;
        videoView.setVideoPlayer(this, new RNXVideoView.TextureViewAvailableListener() {
            @Override
            public void onAvailable(final Surface surface) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.setSurface(surface);
                }
            }
        });
        log("bindVideoView", "VideoVidew", videoView.hashCode());
    }

    private boolean isCompleted = false;

    /**
     * Stores the URL and adds the CookieManager cookie for it unless a Cookie header is already
     * present. Headers set earlier persist across calls to this overload.
     */
    @Override
    public void setPlayerUrl(String url) {
        mUrl = url;
        log("sendPlayUrl");
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null && mHeaders.get(COOKIE) == null) {
            mHeaders.put(COOKIE, cookie);
        }
    }

    @Override
    public void setPlayerUrl(String url, Map<String, String> headers) {
        // Clearing first drops headers from a previous URL, and delegating afterwards means the
        // cookie is added only if the supplied map lacks one.
        mHeaders.clear();
        mHeaders.putAll(headers);
        setPlayerUrl(url);
    }

    /**
     * Any exception, including one from a null URL reaching Uri.parse or startsWith, yields
     * PREPARE_ERROR and leaves the state unchanged. On success the state becomes 1 and the
     * watchdog starts in preparing mode.
     */
    @Override
    public void prepare() {
        Map<String, String> headers = GlobalHeaderManager.getInstance().getHeaders();
        // Per-player headers are applied after the global ones, so for a shared key such as Cookie
        // the player's value is sent.
        headers.putAll(mHeaders);
        try {
            log("prepare");
            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(context, Uri.parse(mUrl), headers);
            ((IjkMediaPlayer)mMediaPlayer).setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 1);
            // The RTSP options are set before prepareAsync, which reads them, so they only take
            // effect on this path.
            if (mUrl.startsWith("rtsp://")) {
                configureForRtspLowDelay();
            }
            mMediaPlayer.prepareAsync();
            setState(1);
            sendEvent(Name.STATUS_UPDATE, Play.PREPARING);
            // With check=true, the watchdog reports preparing_timeout if the state is still 1
            // after 10 seconds.
            monitBlock(true);
        } catch (Exception e) {
            log("invalidate source", "exception", e);
            sendEvent(Name.ERROR_UPDATE, Error.PREPARE_ERROR, "remark", "resource invalidate");
        }
    }
    /**
     * Configure player options for low-delay RTSP playback.
     */
    private void configureForRtspLowDelay() {
        // ─────────────────────────────────────────────
        // 1️⃣ Disable packet buffering
        ((IjkMediaPlayer) mMediaPlayer).setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0
        );
        // Minimize the internal buffer size
        ((IjkMediaPlayer) mMediaPlayer).setOption(
                IjkMediaPlayer.OPT_CATEGORY_FORMAT, "max-buffer-size", 0
        );
        // ─────────────────────────────────────────────
        // 2️⃣ Reduce start-up latency by requiring only minimal frames before render
        ((IjkMediaPlayer) mMediaPlayer).setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 2
        );
        // ─────────────────────────────────────────────
        // 3️⃣ Cut probesize for faster stream init
        ((IjkMediaPlayer) mMediaPlayer).setOption(
                IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 200       // 200 bytes
        );
        // ─────────────────────────────────────────────
        // 4️⃣ Skip the loop (deblocking) filter for faster decoding
        ((IjkMediaPlayer) mMediaPlayer).setOption(
                IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48
        );
        // ─────────────────────────────────────────────
        // 5️⃣ Low-latency flags
        ((IjkMediaPlayer) mMediaPlayer).setOption(
                IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer"
        );
        ((IjkMediaPlayer) mMediaPlayer).setOption(
                IjkMediaPlayer.OPT_CATEGORY_CODEC, "flags", "low_delay"
        );
        // ─────────────────────────────────────────────
        // 6️⃣ RTSP transport over TCP
        ((IjkMediaPlayer) mMediaPlayer).setOption(
                IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp"
        );
        // Force software decoding
        ((IjkMediaPlayer) mMediaPlayer).setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0
        );
        // ─────────────────────────────────────────────
        // 7️⃣ Enable frame dropping
        ((IjkMediaPlayer) mMediaPlayer).setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1
        );
    }
    
    @Override
    public void setSpeed(float speed) {
        log("setSpeed", "speed", speed);
        ((IjkMediaPlayer) mMediaPlayer).setSpeed(speed);
    }

    /**
     * Allowed from prepared (2), paused (4) and either buffering state (5, 6), and from completed
     * (7) after a seek to 0. Any other state, including 3 (already playing), 0, 1 and -1, only
     * emits INVALID_OPERATION. Example: at 7 the call emits SEEKING, starts the player, sets 3 and
     * emits PLAYING.
     */
    @Override
    public void restart() {
        log("restart");
        switch (mCurrentState) {
            case 2:
            case 4:
            case 5:
            case 6:
                break;
            case 7:
                seekTo(0);
                break;
            default:
                log("invalid_operation");
                sendEvent(Name.ERROR_UPDATE, Error.INVALID_OPERATION);
                return;
        }
        // start also restarts the progress loop and switches the watchdog to playing mode.
        start();
        setState(3);
        sendEvent(Name.STATUS_UPDATE, Play.PLAYING);
    }

    /**
     * Maps 3 to 4 and 5 to 6, so buffering while paused is tracked separately. BUFFERING_END acts
     * only on 5, so a paused player stays paused.
     */
    @Override
    public void pause() {
        log("pause");
        switch (mCurrentState) {
            case 3:
                mMediaPlayer.pause();
                setState(4);
                sendEvent(Name.STATUS_UPDATE, Play.PAUSED);
                break;
            case 5:
                mMediaPlayer.pause();
                setState(6);
                sendEvent(Name.STATUS_UPDATE, Play.PAUSED);
                break;
            default:
                log("invalid_operation");
                sendEvent(Name.ERROR_UPDATE, Error.INVALID_OPERATION);
                return;
        }
    }

    /**
     * Cancels the watchdog. The progress loop stops on its next tick because state 0 is neither 3
     * nor 5.
     */
    @Override
    public void reset() {
        log("reset");
        mMediaPlayer.reset();
        setState(0);
        HandlerProvider.getShadowHandler().removeCallbacks(blockChecker);
    }

    /**
     * Leaves the state unchanged and emits SEEKING at once; seek completion is only logged.
     */
    @Override
    public void seekTo(long pos) {
        log("seekTo", "pos", pos);
        mMediaPlayer.seekTo(pos);
        sendEvent(Name.STATUS_UPDATE, Play.SEEKING);
    }

    /**
     * Sets the system music stream volume, which is shared by every app on that stream; its range
     * is 0 to getMaxVolume(). The float overload scales only this player.
     */
    @Override
    public void setVolume(int i) {
        log("setVolume", "volume", i);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
    }

    @Override
    public void setVolume(float left, float right) {
        log("setVolume", "leftVolume", left, "rightVolume", right);
        mMediaPlayer.setVolume(left, right);
    }

    @Override
    public int getMaxVolume() {
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        log("getMaxVolume", "maxVolume", maxVolume);
        return maxVolume;
    }

    @Override
    public int getVolume() {
        int v = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        log("getVolume", "volume", v);
        return v;
    }

    @Override
    public long getDuration() {
        long d = mMediaPlayer.getDuration();
        log("getDuration", "duration", d);
        return d;
    }

    @Override
    public long getCurrentPosition() {
        long pos = mMediaPlayer.getCurrentPosition();
        log("getCurrentPosition", "position", pos);
        return pos;
    }

    public int getVideoWidth() {
        return mMediaPlayer.getVideoWidth();
    }

    public int getVideoHeight() {
        return mMediaPlayer.getVideoHeight();
    }

    public int videoRotationChanged(){
        return videoRotationChanged;
    }

    /**
     * Same as restart, so the same state rules apply.
     */
    public void startPlay() {
        restart();
    }

    /**
     * Pauses the player so that playback, which may already be running after prepare, waits for
     * restart. PREPARED is sent before the state becomes 2.
     */
    private void notifyPrepared() {
        mMediaPlayer.pause();
        sendEvent(Name.STATUS_UPDATE, Play.PREPARED);
        setState(2);
        log("prepared_all");
    }

    @Override
    public void release() {
        log("release");
        mAudioManager.abandonAudioFocus(null);
        mMediaPlayer.release();
        HandlerProvider.getShadowHandler().removeCallbacks(blockChecker);
        // Cancels the watchdog before the state change, so no later check runs against the
        // released player.
        setState(VideoPlayerState.STATE_RELEASED);
        players.remove(getPlayerId());
        context.removeLifecycleEventListener(this);
    }

    /**
     * Returns early on an unchanged state, so listeners and keep-screen-on are not repeated. The
     * screen is kept on only in state 3.
     */
    private void setState(int state) {
        if (state == mCurrentState) return;
        int tmp = mCurrentState;
        mCurrentState = state;
        // A copy, as a listener may remove itself while it is told.
        for (StateChangeListener listener : new ArrayList<>(stateChangeListeners)) {
            listener.onChange(tmp, state);
        }
        if(state == 3){
            if(videoView != null) videoView.postSetKeepScreenOn(true);
        }else{
            if(videoView != null) videoView.postSetKeepScreenOn(false);
        }
    }

    private void start() {
        log("start");
        mMediaPlayer.start();
        startProgress();
        monitBlock(false);
    }

    public void addStateChangeListener(StateChangeListener listener){
        stateChangeListeners.add(listener);
    }

    public void removeStateChangeListener(StateChangeListener listener){
        stateChangeListeners.remove(listener);
    }

    public String getUrl(){
        return mUrl;
    }

    /**
     * Cancels any pending check and schedules exactly one new check after MONITOR_CYCLE. The flag
     * selects preparing mode (true) or playing mode (false).
     */
    private void monitBlock(final boolean check){
        HandlerProvider.getShadowHandler().removeCallbacks(blockChecker);
        isCheckPreparing.set(check);
        HandlerProvider.getShadowHandler().postDelayed(blockChecker, MONITOR_CYCLE);
    }

    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostPause() {
    }

    /**
     * Destroying the host releases the player, so it cannot be reused afterwards.
     */
    @Override
    public void onHostDestroy() {
        release();
    }

    /**
     * Keeps the state at 1 and waits for MEDIA_INFO_VIDEO_RENDERING_START to report prepared.
     * Media without a video track go straight to notifyPrepared.
     */
    private IMediaPlayer.OnPreparedListener mOnPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            log("video_prepared_but_no_first_frame");
            setState(1);
            if(videoView != null) videoView.applyFileMode(true);
            boolean hasVideo = false;
            // Scans every track; a null track list counts as having no video.
            ITrackInfo[] infoList = mp.getTrackInfo();
            if (infoList != null) {
                for (ITrackInfo trackInfo : infoList) {
                    if (trackInfo.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                        hasVideo = true;
                    }
                }
            }
            // without a video track no first frame will be rendered
            if (!hasVideo) {
                notifyPrepared();
            }
        }
    };

    private IMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
        }
    };

    private IMediaPlayer.OnCompletionListener mOnCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            log("completion");
            // isCompleted lets progresser send the duration as the final progress value.
            setState(7);
            isCompleted = true;
            sendEvent(Name.STATUS_UPDATE, Play.COMPLETED);
        }
    };

    private IMediaPlayer.OnErrorListener mOnErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            log("onError", "what", what, "extra", extra);
            setState(-1);
            // A what value of -38 is reported as INVALID_OPERATION and any other value as UNKNOWN;
            // both carry the raw what and extra as strings.
            if (what == -38) {
                sendEvent(Name.ERROR_UPDATE, Error.INVALID_OPERATION, "what", "" + what, "extra", "" + extra);
            } else {
                sendEvent(Name.ERROR_UPDATE, Error.UNKNOWN, "what", "" + what, "extra", "" + extra);
            }
            return true;
        }
    };

    private IMediaPlayer.OnInfoListener mOnInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
            log("stateChange", "what", what, "extra", extra);
            switch (what) {
                // Ignored while preparing. From 2, 4 or 6 the state becomes 6; from any other
                // state it becomes 5. Example: paused at 4 goes to 6, and playing at 3 goes to 5.
                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    if(mCurrentState != 1) {
                        sendEvent(Name.STATUS_UPDATE, Play.BUFFERING);
                        setState(mCurrentState == 2 || mCurrentState == 4 || mCurrentState == 6 ? 6 : 5);
                    }
                    break;
                // Only 5 returns to 3, so a pause during buffering survives the end of buffering.
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    if (mCurrentState == 5) {
                        sendEvent(Name.STATUS_UPDATE, Play.PLAYING);
                        setState(3);
                    }
                    break;
                // The first rendered frame while preparing marks the player prepared, which pauses
                // it on that frame.
                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    if (mCurrentState == 1) {
                        notifyPrepared();
                    }
                    break;
                // Stores the rotation and asks the view to re-apply its layout.
                case IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED:
                    videoRotationChanged = extra;
                    if (videoView != null) videoView.applyFileMode(true);
                    break;
            }
            return true;
        }
    };

    private IMediaPlayer.OnSeekCompleteListener onSeekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            log("onSeekComplete");
        }
    };

    /**
     * Replaces the internal seek listener, so its onSeekComplete logging no longer happens.
     */
    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener onSeekCompleteListener) {
        mMediaPlayer.setOnSeekCompleteListener(onSeekCompleteListener);
    }

    private IMediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            log("onBufferingUpdate", "what", percent);
            // The buffered percentage is sent as a string under the key progress.
            sendEvent(Name.BUFFERING_UPDATE, Play.BUFFERING, "progress", percent + "");
        }
    };

    /**
     * Mode flag for blockChecker, written only by monitBlock.
     */
    private AtomicBoolean isCheckPreparing = new AtomicBoolean(false);
    private Runnable blockChecker = new Runnable() {
        @Override
        public void run() {
            // In preparing mode it reports only if the state is still 1. In playing mode it
            // reports playing_blocked when the state is 3, the player claims to be playing and the
            // position is still 0 or less.
            if(isCheckPreparing.get()){
                if (mCurrentState != 1) {
                    return;
                }
                log("preparing_timeout");
                sendEvent(Name.ERROR_UPDATE, Error.UNKNOWN, "remark", "preparing_timeout");
            }else{
                if(mCurrentState == 3 && mMediaPlayer.isPlaying() && mMediaPlayer.getCurrentPosition() <= 0){
                    log("playing_blocked");
                    sendEvent(Name.ERROR_UPDATE, Error.UNKNOWN, "remark", "playing_blocked");
                }
            }
        }
    };

    /**
     * -1 means no position has been sent yet, so the first tick always emits; it is reset whenever
     * the loop stops.
     */
    private long lastPosition = -1;

    /**
     * At state 7 it sends the duration if the player completed, then stops. In any state other
     * than 3 or 5 it simply stops.
     */
    private Runnable progresser = new Runnable() {
        @Override
        public void run() {
            log("progress", "progress", mMediaPlayer.getCurrentPosition());
            if (mCurrentState == 7) {
                if(isCompleted) {
                    sendEvent(Name.PROGRESS_UPDATE, Play.PLAYING, "progress", "" + mMediaPlayer.getDuration());
                    log("progress", "percent", mMediaPlayer.getDuration());
                }
                lastPosition = -1;
                return;
            } else if (mCurrentState != 3 && mCurrentState != 5) {
                lastPosition = -1;
                return;
            }
            // Reschedules before reading the position, so the loop continues even when this tick
            // sends nothing.
            HandlerProvider.getShadowHandler().postDelayed(this, 1000);
            long pos = mMediaPlayer.getCurrentPosition();
            // Sends only changed positions. Example: readings 1000, 1000, 2000 emit 1000, nothing,
            // then 2000.
            if(lastPosition == pos){
                return;
            }else{
                lastPosition = pos;
            }
            sendEvent(Name.PROGRESS_UPDATE, Play.PLAYING, "progress", "" + pos);
        }
    };

    /**
     * Adds the current state code to every message before the static formatter.
     */
    public void log(String msg, Object... kv) {
        log(this, msg + " curStat:" + mCurrentState, kv);
    }

    private static int sPlayerCount = 0;
    private AudioManager mAudioManager;
    private final DeviceEventManagerModule.RCTDeviceEventEmitter mEventEmitter;
    private AbstractMediaPlayer mMediaPlayer;
    private final int mPlayerId;

    /**
     * Static registry from player id to player, filled in the constructor and emptied in release.
     */
    public static final SparseArray<RNXVideoPlayer> players = new SparseArray<>();

    /**
     * With a bound view the event goes to that view under the given name. Without one it goes to
     * the device emitter as PREPARE_UPDATE, whatever name was passed.
     */
    public void sendEvent(Name name, Play play, String... kvs) {
        if(videoView != null){
            JSEvents.sendEventToView(context, videoView.getId(), name, play, this, kvs);
        }else{
            JSEvents.sendEvent(mEventEmitter, Name.PREPARE_UPDATE, play, this, kvs);
        }
    }

    public void sendEvent(Name name, JSEvents.Error error, String... kvs) {
        if(videoView != null){
            JSEvents.sendEventToView(context, videoView.getId(), name, error, this, kvs);
        }else{
            JSEvents.sendEvent(mEventEmitter, Name.PREPARE_UPDATE, error, this, kvs);
        }
    }

    /**
     * Removing before posting keeps a single progress loop running, and post runs the first tick
     * immediately.
     */
    private void startProgress() {
        HandlerProvider.getShadowHandler().removeCallbacks(progresser);
        HandlerProvider.getShadowHandler().post(progresser);
    }

    /**
     * Returns silently for a null player or message. kv holds key, value pairs appended as " key:
     * value", followed by the URL.
     */
    public static void log(RNXVideoPlayer player, String msg, Object... kv) {
        if (player == null) return;
        if (msg == null) return;
        // An odd count would leave a key without a value, so it is rejected with
        // IllegalArgumentException.
        if ((kv != null && (kv.length & 1) != 0)){
            throw new IllegalArgumentException("kv is key and value");
        }
        StringBuilder sb = new StringBuilder(" <\u71da>")
                .append(" VideoPlayer:").append(player.hashCode())
                .append(" ").append(msg);
        if (kv != null) {
            for (int i = 0; i < kv.length; i += 2) {
                sb.append(" ").append(kv[i])
                        .append(": ").append(kv[i + 1]);
            }
        }
        sb.append(" url:").append(player.getUrl());
        Log.u(TAG, sb.toString());

    }
}
