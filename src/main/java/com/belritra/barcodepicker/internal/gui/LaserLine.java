/*
 * Draws a horizontal laser-line indicator on top of ViewFinderBase. It narrows the base viewfinder
 * rectangle to a 30 dp band around its vertical centre and stretches a raw bitmap across that
 * band. The white image is used while the viewfinder is active and the blue one otherwise. A tint
 * is applied only when the matching color differs from its ViewFinderBase default.
 */
package com.belritra.barcodepicker.internal.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.belritra.base.draw.SbDrawUtils;
import com.belritra.base.system.SbResourceUtils;
import com.belritra.base.view.SbImageButtonState;

public class LaserLine extends ViewFinderBase {
  private final SbImageButtonState mLineBlue;
  private final SbImageButtonState mLineWhite;


  public LaserLine(Context context, boolean isLegacy, ViewFinderBase viewfinder) {
    super(context, isLegacy, viewfinder);

    // Line image in blue
    mLineBlue = new SbImageButtonState(SbResourceUtils.getResIdentifier(context, "scan_line_blue", "raw"));
    // Line image in white
    mLineWhite = new SbImageButtonState(SbResourceUtils.getResIdentifier(context, "scan_line_white", "raw"));
  }

  @Override
  protected Rect getViewfinderRect() {
    Rect originalRect = super.getViewfinderRect();

    // Extends 15 dp above and below the centre; with a centreY of 500 and 3 px per dp, the band
    // runs from 455 to 545.
    int yOffset = pxFromDp(15);
    return new Rect(originalRect.left, originalRect.centerY() - yOffset, originalRect.right,
        originalRect.centerY() + yOffset);
  }

  @Override
  void drawIndicatorInRect(Context context, Canvas canvas, Rect viewfinderRect) {
    Bitmap lineImage;
    // Stays 0 unless a non-default color is set.
    int tintColor = 0;


    if (isActive()) {
      lineImage = mLineWhite.getBitmap(context);

      if (getRecognizedColor() != Color.rgb(57, 192, 204)) {
        tintColor = getRecognizedColor();
      }

    } else {
      lineImage = mLineBlue.getBitmap(context);

      if (getColor() != Color.WHITE) {
        tintColor = getColor();
      }
    }

    // Top of the line image
    int top = viewfinderRect.centerY() - pxFromDp(7);

    // The bitmap spans the full rect width and is 14 dp tall, centred on centreY by the 7 dp
    // offset above. Legacy mode passes 270 as the rotation argument.
    SbDrawUtils.drawBitmap(context, canvas, lineImage, viewfinderRect.left, top, viewfinderRect.right
        - viewfinderRect.left, pxFromDp(14), false, isLegacy() ? 270 : 0, tintColor);
  }
}
