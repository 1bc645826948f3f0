/*
 * Shows the camera preview on a TextureView and starts it once both a surface texture and a
 * CameraController are present, whichever of the two arrives last. The controller is handed over
 * through onPreviewSizeReady, which also sizes the view to the reported preview size on the main
 * thread. Losing the surface stops the preview and clears the stored texture.
 */
package com.obdetro.react.modules.facepp.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evsafen.sdk.utils.HandlerProvider;

public class CameraPreview extends TextureView implements TextureView.SurfaceTextureListener
        , CameraController.PreviewSizeListener {
    public static final float RATIO_20 = 0.2f;
    public static final float RATIO_25 = 0.25f;
    public static final float RATIO_30 = 0.3f;
    public static final float RATIO_35 = 0.35f;
    public static final float RATIO_40 = 0.4f;
    public static final float RATIO_45 = 0.45f;
    public static final float RATIO_50 = 0.5f;
    public static final float RATIO_55 = 0.55f;
    public static final float RATIO_60 = 0.6f;
    public static final float RATIO_65 = 0.65f;
    public static final float RATIO_70 = 0.7f;
    public static final float RATIO_75 = 0.75f;
    public static final float RATIO_80 = 0.8f;
    public static final float RATIO_85 = 0.85f;
    public static final float RATIO_90 = 0.9f;
    public static final float RATIO_95 = 0.95f;
    /**
     * Set while the view's surface texture is available and cleared when it is destroyed;
     * startPreview is only ever called with a non-null value.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Null until the first onPreviewSizeReady; the surface callbacks skip the controller until
     * then.
     */
    private CameraController controller;
    private float size = 1f;

    public CameraPreview(Context context) {
        super(context);
        init();
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }


    private void init() {
        // The view listens to its own surface texture events, and those events drive starting and
        // stopping the preview.
        setSurfaceTextureListener(this);
    }

    public void setSize(float size) {
        this.size = size;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceTexture = surface;
        // If the controller has not reported a size yet, the preview is started later from
        // onPreviewSizeReady using the stored texture.
        if (controller != null) {
            controller.startPreview(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.d("Surface", "onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (controller != null) {
            // Stops the preview and clears the stored texture, so a later onPreviewSizeReady does
            // not start a preview on the destroyed surface.
            controller.stopPreview();
        }
        surfaceTexture = null;
        // Returning true lets the view release the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        Log.d("Surface", "onSurfaceTextureUpdated");
    }

    @Override
    public void onPreviewSizeReady(final CameraController controller, final int width, final int height) {
        // Posted to the main thread because visibility and layout changes must run there, whatever
        // thread this callback arrives on.
        HandlerProvider.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                setVisibility(VISIBLE);
                CameraPreview.this.controller = controller;
                ViewParent parent = getParent();
                // The LayoutParams type must match the parent: a 640 by 480 preview inside a
                // FrameLayout sets the view to 640 by 480 pixels. Any other parent keeps the
                // current size and only logs an error.
                if (parent instanceof LinearLayout) {
                    setLayoutParams(new LinearLayout.LayoutParams(width, height));
                } else if (parent instanceof RelativeLayout) {
                    setLayoutParams(new RelativeLayout.LayoutParams(width, height));
                } else if (parent instanceof FrameLayout) {
                    setLayoutParams(new FrameLayout.LayoutParams(width, height));
                } else {
                    Log.e("CameraPreview", "init failed");
                }

                // Starts the preview here when the surface was already available before the
                // controller arrived.
                if (CameraPreview.this.controller != null && surfaceTexture != null) {
                    CameraPreview.this.controller.startPreview(surfaceTexture);
                }
            }
        });
    }
}
