/*
 * Hosts a TextureView inside a FrameLayout, hands its Surface to an RNXVideoPlayer, and sizes and
 * centres the texture according to a fill mode. The first SurfaceTexture the view receives is kept
 * and put into a settable future. Later availability callbacks reattach that same texture, so the
 * player keeps one Surface. setVideoPlayer either delivers that Surface at once or stores the
 * listener until onSurfaceTextureAvailable runs. applyFileMode derives margins and size from the
 * player's video size and rotation, the relayout runnable applies them, and onLayout reruns this
 * whenever the bounds change.
 */
package com.garronix.react.modules.videoplayer;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.futures.SimpleSettableFuture;
import com.evsafen.sdk.utils.Log;

import java.util.Locale;

public class RNXVideoView extends FrameLayout implements TextureView.SurfaceTextureListener {

    /**
     * Stored only when setVideoPlayer runs before the future is set. It is never cleared, so every
     * later onSurfaceTextureAvailable calls it again with the same Surface.
     */
    private TextureViewAvailableListener textureViewAvailableListener;
    private RNXVideoPlayer videoPlayer;

    public interface TextureViewAvailableListener {
        void onAvailable(Surface surface);
    }

    private TextureView videoView;
    /**
     * The first SurfaceTexture delivered. While it is non-null, onSurfaceTextureDestroyed returns
     * false, so the TextureView does not release it and it can be reattached; release() nulls it.
     */
    private SurfaceTexture mSurfaceTexture;
    public static final String ASPECT = "ASPECT";
    public static final String ASPECT_FILL = "ASPECT_FILL";
    public static final String RESIZE = "RESIZE";
    /**
     * Set exactly once, in the first onSurfaceTextureAvailable, with a Surface wrapping
     * mSurfaceTexture; isDone() tells callers whether that has happened yet.
     */
    private SimpleSettableFuture<Surface> mSurfaceFuture;
    /**
     * Compared by equals against ASPECT, ASPECT_FILL and RESIZE in applyFileMode; null makes
     * applyFileMode return without resizing.
     */
    public String fillMode = ASPECT;

    public RNXVideoView(ReactContext context) {
        super(context);
        videoView = new TextureView(context);
        // Added hidden, then shown from a posted runnable, so it becomes visible only after the
        // constructor has returned and the queued message runs.
        videoView.setVisibility(View.INVISIBLE);
        addView(videoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoView.setSurfaceTextureListener(this);

        post(new Runnable() {
            @Override
            public void run() {
                videoView.setVisibility(View.VISIBLE);
            }
        });
        mSurfaceFuture = new SimpleSettableFuture<>();

        Log.d("nativeLog", "SimpleVideoView:" + this.hashCode() + "\t new");
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d("nativeLog", "SimpleVideoView:" + this.hashCode() + "\tsurfaceTextureAvailable");
        // First call: keep the texture and complete the future. Later calls (after reattachment)
        // put the kept texture back in place of the new one, so the Surface given to the player
        // stays valid.
        if (mSurfaceTexture == null) {
            mSurfaceTexture = surface;
            mSurfaceFuture.set(new Surface(mSurfaceTexture));
        } else {
            videoView.setSurfaceTexture(mSurfaceTexture);
        }
        if (textureViewAvailableListener != null) {
            textureViewAvailableListener.onAvailable(mSurfaceFuture.getOrThrow());
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returns false while the texture is kept, so the TextureView leaves it alive; after
        // release() it returns true.
        return mSurfaceTexture == null;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void release() {
        Log.d("nativeLog", "SimpleVideoView:" + this.hashCode() + "\trelease");
        setKeepScreenOn(false);
        // The Surface exists only once the future is set, so it is released only in that case.
        if (mSurfaceFuture.isDone()) {
            getSurface().release();
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    public Surface getSurface() {
        return mSurfaceFuture.getOrThrow();
    }

    public void postSetKeepScreenOn(final boolean keepScreenOn) {
        post(new Runnable() {
            @Override
            public void run() {
                setKeepScreenOn(keepScreenOn);
            }
        });
    }

    public RNXVideoPlayer getVideoPlayer() {
        return videoPlayer;
    }

    /**
     * If the Surface already exists, the listener is called right away and not stored; otherwise
     * it waits for onSurfaceTextureAvailable. A null listener clears any stored one.
     */
    public void setVideoPlayer(RNXVideoPlayer videoPlayer, TextureViewAvailableListener listener) {
        this.videoPlayer = videoPlayer;
        if (listener != null && mSurfaceFuture.isDone()) {
            listener.onAvailable(mSurfaceFuture.getOrThrow());
        } else {
            textureViewAvailableListener = listener;
        }
    }


    public void setFillMode(String fillMode) {
        this.fillMode = fillMode;
    }

    /**
     * Example, ASPECT: video 1920x1080 (aspect 1.78), view 1080x1920 (aspect 0.56). viewAspect <
     * videoAspect gives width 1080, height 607, left 0, top 656. With ASPECT_FILL the else branch
     * gives width 3413, height 1920, left -1166, so the overflow is cropped evenly on both sides.
     * RESIZE always takes the else branch and fills the view exactly.
     */
    public void applyFileMode(boolean runOnUiThread) {
        if (videoPlayer == null || fillMode == null) {
            return;
        }
        int videoWidth = videoPlayer.getVideoWidth();
        int videoHeight = videoPlayer.getVideoHeight();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        Log.e("mediaplayer", String.format(Locale.CHINA,
                "videoWidth: %d\nvideoHeight: %d\nviewWidth: %d\nviewHeight: %d",
                videoWidth, videoHeight, viewWidth, viewHeight));
        if (videoWidth <= 0 || videoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        // For 90 or 270 degrees the aspect is compared in displayed orientation, so the video
        // width and height are swapped first (XOR swap, no temporary copy).
        boolean swap = videoPlayer.videoRotationChanged() == 90 || videoPlayer.videoRotationChanged() == 270;
        if (swap) { // swap w and h
            int temp;
            temp = videoWidth ^ videoHeight;
            videoHeight = temp ^ videoHeight;
            videoWidth = videoHeight ^ temp;

        }
        float videoAspect = videoWidth * 1.0f / videoHeight;
        float viewAspect = viewWidth * 1.0f / viewHeight;
        int width;
        int height;
        if ((videoAspect < viewAspect && ASPECT_FILL.equals(fillMode)) || (viewAspect < videoAspect && ASPECT.equals(fillMode))) {
            width = viewWidth;
            height = (int) (viewWidth / videoAspect);
        } else {
            if (RESIZE.equals(fillMode)) {
                width = viewWidth;
            } else {
                width = (int) (viewHeight * videoAspect);
            }
            height = viewHeight;
        }

        // Swapped back because relayout rotates the TextureView with setRotation. Its unrotated
        // box must be the transposed size, and rotating about its centre turns it into the
        // computed box.
        if (swap) { // swap w and h
            int temp;
            temp = height ^ width;
            width = temp ^ width;
            height = width ^ temp;
        }

        int left = (viewWidth - width) / 2;
        int top = (viewHeight - height) / 2;
        Log.e("mediaplayer", String.format(Locale.CHINA,
                "left: %d\ntop: %d\nwidth: %d\nheight: %d",
                left, top, width, height));


        // The margins and size are written into the existing LayoutParams; relayout reads them
        // back from there.
        LayoutParams layoutParams = (LayoutParams) videoView.getLayoutParams();
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        layoutParams.width = width;
        layoutParams.height = height;
        // From onLayout the relayout runs at once. Otherwise it is posted to the TextureView's
        // queue.
        if (runOnUiThread) {
            videoView.post(relayout);
        } else {
            relayout.run();
        }
    }

    private Runnable relayout = new Runnable() {
        @Override
        public void run() {
            // Measures with EXACTLY specs and lays out at the stored margins directly, then
            // applies the player's rotation. It reads videoPlayer without a null check, so it
            // depends on applyFileMode's earlier guard.
            LayoutParams layoutParams = (LayoutParams) videoView.getLayoutParams();
            videoView.measure(
                    MeasureSpec.makeMeasureSpec(layoutParams.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY));

            videoView.layout(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.leftMargin + layoutParams.width, layoutParams.topMargin + layoutParams.height);
            videoView.setRotation(videoPlayer.videoRotationChanged());
            videoView.requestLayout();
        }
    };

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Refits only when the bounds actually changed, using the synchronous path.
        if (changed) applyFileMode(false);

    }
}
