package com.belritra.barcodepicker.internal.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.belritra.barcodepicker.internal.gui.view.BelritraLogo;
import com.belritra.base.system.SbSystemUtils;

/**
 * Common state and layout for viewfinders: dp conversion, logo, colors, and the viewfinder rect as
 * fractions of the view size per orientation.
 */
public abstract class ViewFinderBase {

  private static final String LOG_TAG = "BelritraBarcodeScanner";

  private Context mContext;
  protected final BelritraLogo mLogo;
  private boolean mShouldDrawIndicator;
  private boolean mShouldDrawLogo = true;
  private boolean mIsLegacy;
  private boolean mActive;
  private int mViewWidth;
  private int mViewHeight;
  private RectF mPortraitRect;
  private RectF mLandscapeRect;
  private int mColor;
  private int mRecognizedColor;
  private int mCornerRadius;
  private int mLineWidth;

  // Conversion factor between dp and pixels.
  private float mPxFromDpFactor = 0;

  public ViewFinderBase(Context context, boolean isLegacy) {
    this(context, isLegacy, null);
  }

  public ViewFinderBase(Context context, boolean isLegacy, ViewFinderBase viewfinder) {
    mContext = context;

    mIsLegacy = isLegacy;

    // Set conversion factor from dp to pixels
    mPxFromDpFactor = SbSystemUtils.pxFromDp(context, 100) * 0.01f;

    mLogo = new BelritraLogo(context, isLegacy);

    // Calls an overridable method from the constructor, so subclass fields initialized in their
    // own declarations or constructors are not yet set; subclasses must create what their
    // overrides need inside restoreDefaults.
    restoreDefaults();

    if (viewfinder != null) {
      // Copies the given viewfinder's settings onto this new one; corner radius and line width are
      // not copied and keep their defaults.
      viewfinder.setPropertiesOnViewfinder(this);
    }
  }

  /**
   * Convert the specified dp value into a pixel value depending on the current display density.
   * 
   * @param dpValue
   *          dp value to be converted to pixels
   * @return dpValue converted to px
   */
  protected int pxFromDp(int dpValue) {
    return Math.round(mPxFromDpFactor * dpValue);
  }

  protected boolean isLegacy() {
    return mIsLegacy;
  }

  /**
   * Set if the Belritra logo is drawn (default) or not.
   * 
   * @param shouldDrawLogo
   *          the true to draw the logo
   */
  void setShouldDrawLogo(boolean shouldDrawLogo) {
    mShouldDrawLogo = shouldDrawLogo;
  }

  /**
   * Set if the indicator is drawn (default) or not.
   * 
   * @param shouldDrawIndicator
   *          the true to draw the indicator
   */
  public void setShouldDrawIndicator(boolean shouldDrawIndicator) {
    mShouldDrawIndicator = shouldDrawIndicator;
  }

  public boolean isActive() {
    return mActive;
  }

  /**
   * Set if the viewfinder is active or not.
   * 
   * @param active
   *          true if the viewfinder should be active, false otherwise
   */
  public void setActive(boolean active) {
    mActive = active;
  }

  /**
   * Restore all properties of the viewfinder to their defaults.
   */
  protected void restoreDefaults() {

    // Zero size until onSizeChanged is called, so getViewfinderRect yields an empty rect before
    // then.
    mViewWidth = 0;
    mViewHeight = 0;
    restoreDefaultRects();

    // Default values for viewfinder properties
    setShouldDrawIndicator(true);
    setColor(Color.WHITE);
    setRecognizedColor(Color.rgb(57, 192, 204));
    setCornerRadius(10);// 10 dp
    setLineWidth(1);// 1 dp
    setActive(false);
  }

  /**
   * Set the viewfinder area's geometry to its default values
   */
  private void restoreDefaultRects() {
    // Rects are fractions of the view: portrait spans 5%..95% wide, landscape 20%..80%; both cover
    // 30%..70% of the height.
    mPortraitRect = new RectF(0.050000012f, 0.3f, 19.0f / 20.0f, 0.7f);
    mLandscapeRect = new RectF(0.19999999f, 0.3f, 4.0f / 5.0f, 0.7f);
  }

  /**
   * Sets this viewfinder's properties onto the other viewfinder.
   * 
   * @param otherViewfinder
   *          the viewfinder onto which to set the properties
   */
  protected void setPropertiesOnViewfinder(ViewFinderBase otherViewfinder) {
    otherViewfinder.setShouldDrawIndicator(mShouldDrawIndicator);
    otherViewfinder.setColor(mColor);
    otherViewfinder.setRecognizedColor(mRecognizedColor);
    otherViewfinder.setPortraitRect(mPortraitRect);
    otherViewfinder.setLandscapeRect(mLandscapeRect);
    otherViewfinder.setActive(mActive);
  }

  /**
   * Called from the view when it knows its new size.
   * 
   * @param viewWidth
   *          the new width of the view
   * @param viewHeight
   *          the new height of the view
   */
  protected void onSizeChanged(int viewWidth, int viewHeight) {
    mViewWidth = viewWidth;
    mViewHeight = viewHeight;
  }

  /**
   * @return the mPortraitRect
   */
  public RectF getPortraitRect() {
    return mPortraitRect;
  }

  /**
   * @param portraitRect
   *          the mPortraitRect to set
   */
  public void setPortraitRect(RectF portraitRect) {
    mPortraitRect = portraitRect;
  }

  /**
   * @return the mLandscapeRect
   */
  public RectF getLandscapeRect() {
    return mLandscapeRect;
  }

  /**
   * @param landscapeRect
   *          the mLandscapeRect to set
   */
  public void setLandscapeRect(RectF landscapeRect) {
    mLandscapeRect = landscapeRect;
  }

  public boolean shouldEmbedLogoInViewfinderRect() {
    return mShouldDrawLogo && !mIsLegacy;
  }

  /**
   * Set the width of the viewfinder's lines.
   * 
   * @param lineWidth
   *          width of the viewfinder's lines
   */
  public void setLineWidth(int lineWidth) {
    // Stored in pixels, unlike mCornerRadius, which stays in dp.
    mLineWidth = pxFromDp(lineWidth);
  }

  public int getCornerRadius() {
    return mCornerRadius;
  }

  /**
   * Set the corner radius of the viewfinder's corners.
   * 
   * @param cornerRadius
   *          corner radius of the viewfinder's corners, in dp.
   */
  public void setCornerRadius(int cornerRadius) {
    mCornerRadius = cornerRadius;
  }

  public int getColor() {
    return mColor;
  }

  public void setColor(int color) {
    mColor = color;
  }

  public int getRecognizedColor() {
    return mRecognizedColor;
  }

  public void setRecognizedColor(int recognizedColor) {
    mRecognizedColor = recognizedColor;
  }

  /**
   * Draws the viewfinder onto the specified canvas in its current state.
   * 
   * @param canvas
   *          the canvas onto which to draw
   */
  public final void draw(Canvas canvas) {

    Rect viewfinderRect = getViewfinderRect();

    if (mShouldDrawLogo) {
      mLogo.draw(mContext, canvas, mViewHeight, viewfinderRect, shouldEmbedLogoInViewfinderRect());
    }

    if (mShouldDrawIndicator) {
      drawIndicatorInRect(mContext, canvas, viewfinderRect);
    }

  }

  /**
   * Draws the indicator for the viewfinder into the specified rect on the specified canvas.
   * 
   * @param canvas
   *          the canvas onto which to draw
   * @param viewfinderRect
   *          the area inside which to draw the viewfinder
   */
  abstract void drawIndicatorInRect(Context context, Canvas canvas, Rect viewfinderRect);


  protected Rect getViewfinderRect() {

    // Rotation 0 or 180 is treated as landscape here, meaning the picker is assumed to be laid out
    // landscape in its natural orientation.
    boolean currentOrientationIsLandscape = SbSystemUtils.getDisplayRotation(mContext) == 0
        || SbSystemUtils.getDisplayRotation(mContext) == 180;

    RectF refRectangle = currentOrientationIsLandscape ? mLandscapeRect : mPortraitRect;

    boolean viewFinderIsOK = true;

    // The viewfinder has to stay inside the view horizontally
    if (!(refRectangle.left >= 0.005f && refRectangle.right <= 0.995)) {
      viewFinderIsOK = false;
      Log.e(
          LOG_TAG,
          "The viewfinder can't extend past the picker's view on either side of the x axis - resetting to defaults");
    } else if (refRectangle.top < 0.03f || refRectangle.bottom > 0.97f) {
      // The viewfinder has to stay inside the view vertically
      viewFinderIsOK = false;
      Log.e(LOG_TAG,
          "The viewfinder can't extend past the picker's view on either side of the y axis - resetting to defaults\"");
      refRectangle.bottom = 0.97f;
    }


    if (!viewFinderIsOK) {

      Log.e(LOG_TAG,
          "Check your settings for the scanningHotSpot and viewfinder size and adjust them to fit within the picker's view.");

      // The reset replaces both rects, not only the one for the current orientation.
      restoreDefaultRects();
      refRectangle = currentOrientationIsLandscape ? mLandscapeRect : mPortraitRect;

    }


    // Fractions are scaled by the view size and truncated, e.g. 0.3 * 1000 px = 300 px.
    return new Rect((int) (refRectangle.left * mViewWidth), (int) (refRectangle.top * mViewHeight),
        (int) (refRectangle.right * mViewWidth), (int) (refRectangle.bottom * mViewHeight));
  }

}
