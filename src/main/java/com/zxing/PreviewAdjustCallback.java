/*
 * Single callback that receives a camera preview width and height.
 */
package com.zxing;

public interface PreviewAdjustCallback {
    void adjustPreviewDimensions(int previewWidth, int previewHeight);
}
