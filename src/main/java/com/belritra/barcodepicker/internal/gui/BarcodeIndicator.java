/*
 * Outlines a recognized barcode on a canvas. setLocation stores a Quadrilateral and rebuilds a
 * closed four-corner Path from it, and draw strokes that path with a Paint whose color and width
 * the setters keep in step. Line widths are given in dp and turned into pixels with a factor read
 * once from the context at construction.
 */
package com.belritra.barcodepicker.internal.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.belritra.base.system.SbSystemUtils;
import com.belritra.recognition.Quadrilateral;

class BarcodeIndicator {

  /**
   * This field is package-visible, and assigning it directly skips updatePath, so the drawn
   * outline only follows calls to setLocation.
   */
  Quadrilateral mQuad;
  private boolean mVisible;
  private Paint mPaint;
  private Path mPath;
  private int mRecognizedColor;
  private int mLineWidth;
  private int mCornerRadius;

  // Conversion factor between dp and pixels.
  private float mPxFromDpFactor = 0;


  public BarcodeIndicator(Context context) {
    // Gives pixels per single dp; if 100 dp is 300 px, the factor is 3.0 and a 1 dp line becomes 3
    // px.
    mPxFromDpFactor = SbSystemUtils.pxFromDp(context, 100) * 0.01f;

    mVisible = true;

    mPaint = new Paint();
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setAntiAlias(true);
    mPaint.setFilterBitmap(true);
    mPaint.setAntiAlias(true);
    mPaint.setFilterBitmap(true);

    mPath = new Path();
    // mQuad is still null here, so this only leaves the path empty, and draw strokes nothing until
    // setLocation is called.
    updatePath();

    // This has to run after mPaint is created, because both setters write into it.
    restoreDefaults();

  }


  protected int pxFromDp(int dpValue) {
    return Math.round(mPxFromDpFactor * dpValue);
  }


  public void setVisible(boolean visible) {
    mVisible = visible;
  }


  public void restoreDefaults() {
    setRecognizedColor(Color.rgb(57, 192, 204));
    setLineWidth(1);
  }


  public void setRecognizedColor(int recognizedColor) {
    mRecognizedColor = recognizedColor;
    mPaint.setColor(mRecognizedColor);
  }


  public void setLineWidth(int lineWidth) {
    mLineWidth = pxFromDp(lineWidth);
    mPaint.setStrokeWidth(mLineWidth);
  }


  public void setLocation(Quadrilateral quad) {
    mQuad = quad;
    updatePath();
  }


  private void updatePath() {

    mPath.reset();

    // With no location the path stays reset, so passing null clears the outline.
    if (mQuad != null) {

      mPath.moveTo(mQuad.top_left.x, mQuad.top_left.y);
      mPath.lineTo(mQuad.top_right.x, mQuad.top_right.y);
      mPath.lineTo(mQuad.bottom_right.x, mQuad.bottom_right.y);
      mPath.lineTo(mQuad.bottom_left.x, mQuad.bottom_left.y);
      mPath.close();

    }
  }


  public final void draw(Canvas canvas) {
    if (mVisible) {
      canvas.drawPath(mPath, mPaint);
    }
  }
}
