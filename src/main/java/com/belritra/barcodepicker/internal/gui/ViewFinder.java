package com.belritra.barcodepicker.internal.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * Viewfinder drawn as a rounded rectangle outline, with an optional gap in the bottom edge to hold
 * the logo.
 */
public class ViewFinder extends ViewFinderBase {
  private Path mPath;
  private Paint mPaint;
  private Rect mViewfinderRectForCurrentPath = null;

  public ViewFinder(Context context, boolean isLegacy) {
    this(context, isLegacy, null);
  }

  public ViewFinder(Context context, boolean isLegacy, ViewFinderBase viewfinder) {
    super(context, isLegacy, viewfinder);
  }

  @Override
  protected void restoreDefaults() {
    // These are created here rather than in the constructor because the base constructor calls
    // restoreDefaults before this class's fields would be initialized; the setters overridden
    // below need mPaint already set.
    mPath = new Path();
    mPaint = new Paint();
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setAntiAlias(true);
    mPaint.setFilterBitmap(true);
    mPaint.setAntiAlias(true);
    mPaint.setFilterBitmap(true);

    // Set default values after we've created the objects to set their values.
    super.restoreDefaults();

  }

  @Override
  public void setColor(int color) {
    super.setColor(color);
    mPaint.setColor(color);
  }


  @Override
  public void setLineWidth(int lineWidth) {
    super.setLineWidth(lineWidth);
    mPaint.setStrokeWidth(pxFromDp(lineWidth));
  }

  @Override
  public void setCornerRadius(int cornerRadius) {
    super.setCornerRadius(cornerRadius);
  }


  @Override
  public boolean shouldEmbedLogoInViewfinderRect() {

    // Room needed for the logo on the bottom edge: its width, its right offset, and both rounded
    // corners.
    int logoAndOffsetWidth = mLogo.getWidth() + mLogo.getRightImageOffset() + getCornerRadius() * 2;
    int logoHeight = pxFromDp(6);// 6 dp

    Rect recangleToFit = getViewfinderRect();

    // The logo is embedded only if the base allows it and it fits inside the viewfinder in both
    // width and height.
    return super.shouldEmbedLogoInViewfinderRect() && logoAndOffsetWidth < recangleToFit.width()
        && logoHeight < recangleToFit.height();
  }


  @Override
  void drawIndicatorInRect(Context context, Canvas canvas, Rect viewfinderRect) {

    // The path is rebuilt only when the rect changes; changing line width, color or radius alone
    // does not rebuild it.
    if (mViewfinderRectForCurrentPath == null || !mViewfinderRectForCurrentPath.equals(viewfinderRect)) {
      mPath.reset();

      boolean embedLogo = shouldEmbedLogoInViewfinderRect();

      int logoWidth;
      int logoOffset;
      int padding;
      if (embedLogo) {
        logoWidth = mLogo.getWidth();
        logoOffset = mLogo.getRightImageOffset();
        padding = pxFromDp(2);
      } else {
        logoWidth = 0;
        logoOffset = 0;
        padding = 0;
      }

      // Clamp the corner radius to half the viewfinder's width and height.
      int cornerRadius = Math.min(viewfinderRect.height() / 2,
          Math.min(viewfinderRect.width() / 2, pxFromDp(getCornerRadius())));

      // Start drawing the path on the bottom line of the right half of the viewfinder.
      if (!embedLogo) {
        mPath.moveTo(viewfinderRect.right - cornerRadius, viewfinderRect.bottom);
      } else {
        mPath.moveTo(viewfinderRect.right - logoWidth - (2 * padding) - logoOffset, viewfinderRect.bottom);
      }

      mPath.lineTo(viewfinderRect.left + cornerRadius, viewfinderRect.bottom);
      addArc(viewfinderRect.left + cornerRadius, viewfinderRect.bottom, viewfinderRect.left, viewfinderRect.bottom,
          viewfinderRect.left, viewfinderRect.bottom - cornerRadius);
      mPath.lineTo(viewfinderRect.left, viewfinderRect.top + cornerRadius);
      addArc(viewfinderRect.left, viewfinderRect.top + cornerRadius, viewfinderRect.left, viewfinderRect.top,
          viewfinderRect.left + cornerRadius, viewfinderRect.top);
      mPath.lineTo(viewfinderRect.right - cornerRadius, viewfinderRect.top);
      addArc(viewfinderRect.right - cornerRadius, viewfinderRect.top, viewfinderRect.right, viewfinderRect.top,
          viewfinderRect.right, viewfinderRect.top + cornerRadius);
      mPath.lineTo(viewfinderRect.right, viewfinderRect.bottom - cornerRadius);
      addArc(viewfinderRect.right, viewfinderRect.bottom - cornerRadius, viewfinderRect.right, viewfinderRect.bottom,
          viewfinderRect.right - cornerRadius, viewfinderRect.bottom);

      if (!embedLogo) {
        mPath.lineTo(viewfinderRect.right - cornerRadius, viewfinderRect.bottom);
      } else {
        // Ends right of the logo, leaving the bottom gap between here and the start point open for
        // the logo.
        mPath.lineTo(viewfinderRect.right - logoOffset, viewfinderRect.bottom);
      }

      // The rect is stored by reference; getViewfinderRect returns a new Rect each call, so equals
      // compares the values.
      mViewfinderRectForCurrentPath = viewfinderRect;
    }

    canvas.drawPath(mPath, mPaint);

  }


  /**
   * Adds a cubic bezier curve to the path.
   *
   * @param startX
   *          x coordinate of start of curve.
   * @param startY
   *          y coordinate of start of curve.
   * @param controlX
   *          x coordinate of control point.
   * @param controlY
   *          y coordinate of control point.
   * @param endX
   *          x coordinate of end of curve.
   * @param endY
   *          y coordinate of end of curve.
   */
  private void addArc(float startX, float startY, float controlX, float controlY, float endX, float endY) {

    // 0.55222845 is the usual constant for approximating a quarter circle with a cubic bezier;
    // both control points lie that fraction of the way toward the corner.
    float x1 = startX + (0.55222845f * (controlX - startX));
    float y1 = startY + (0.55222845f * (controlY - startY));
    float x2 = endX + (0.55222845f * (controlX - endX));
    float y2 = endY + (0.55222845f * (controlY - endY));

    mPath.cubicTo(x1, y1, x2, y2, endX, endY);
  }

}
