package com.obdetro.react.modules.qrcode;

/**
 * Told when the scanner cannot get at the camera.
 */
public interface OnCameraNoAccessListener {
    /**
     * Called instead of the picker showing its own no-access message; see ReactErrorIndicator.
     */
    void onCameraNoAccess();
}
