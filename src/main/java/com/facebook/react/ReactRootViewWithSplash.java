/*
 * Stacks a full-size splash ImageView and the ReactRootView in one FrameLayout. Because a
 * FrameLayout draws later children on top, the order of the two setters decides which layer is
 * visible. removeView clears the splash reference when that image is taken out, so getSplashImage
 * then returns null.
 */
package com.facebook.react;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ReactRootViewWithSplash extends FrameLayout {
  private ImageView splashImage = null;
  private ReactRootView rootView;

  public ReactRootViewWithSplash(Context context) {
    super(context);
  }

  public ReactRootViewWithSplash(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ReactRootViewWithSplash(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void setSplashImage(int splashImgResId) {
    splashImage = new ImageView(getContext());
    splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    splashImage.setImageResource(splashImgResId);

    // The image matches the parent in both directions so it fills the frame, and center crop keeps
    // its aspect ratio.
    addView(splashImage, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
  }

  public void setReactRootView(ReactRootView rootView) {
    this.rootView = rootView;
    addView(rootView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
  }

  public ImageView getSplashImage() {
    return splashImage;
  }

  public ReactRootView getReactRootView() {
    return rootView;
  }

  @Override
  public void removeView(View view) {
    super.removeView(view);
    if (view == splashImage) {
      splashImage = null;
    }
  }
}
