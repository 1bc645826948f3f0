/*
 * Holds a React root and a splash as full-size children of one FrameLayout. Because later children
 * draw on top, the splash covers the root only if it is set after setReactRootView. Removing the
 * splash through removeView also clears the stored reference.
 */
package com.obdetro.react;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.react.uimanager.ReactRoot;

public class ReactRootViewWithSplash extends FrameLayout {

    private View splashView = null;
    private ReactRoot rootView;

    public ReactRootViewWithSplash(Context context) {
        super(context);
    }

    public ReactRootViewWithSplash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReactRootViewWithSplash(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSplashImage(int drawable) {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(drawable);
        this.splashView = imageView;
        // The -1, -1 arguments are MATCH_PARENT for width and height, so the image fills the
        // frame.
        addView(splashView, -1, -1);
    }

    public void setReactRootView(ReactRoot rootView){
        this.rootView = rootView;
        // The cast requires the supplied ReactRoot to also be a View.
        addView((View) rootView, -1, -1);
    }

    public void setSplashView(View splashView) {
        this.splashView = splashView;
        // Each call adds a new child; an earlier splash stays in the layout but is no longer
        // referenced.
        addView(this.splashView, -1, -1);
    }

    public View getSplashView() {
        return splashView;
    }

    public ImageView getSplashImage() {
        // This returns null when no splash is set or when the splash came from setSplashView and
        // is not an ImageView.
        if (splashView instanceof ImageView) {
            return (ImageView) splashView;
        }
        return null;
    }

    public ReactRoot getReactRootView() {
        return rootView;
    }

    /**
     * 移除子View，若移除的是 Splash 图则同时清空其引用
     *
     */
    @Override
    public void removeView(View view) {
        super.removeView(view);
        // Only this overload clears the reference, because Android removal methods such as
        // removeViewAt do not pass through removeView(View).
        if(view == splashView){
            splashView = null;
        }
    }
}
