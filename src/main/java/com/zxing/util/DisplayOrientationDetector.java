/*
 * An OrientationEventListener reads the device's angle. On each reading it compares the display's
 * rotation with the last one seen, and only a change calls onDisplayOrientationChanged. enable
 * must come first, with the display to watch; disable stops the readings.
 */
package com.zxing.util;

import android.content.Context;
import android.view.Display;
import android.view.OrientationEventListener;

/**
 * Watches how the display and the device are turned, and tells when the display's rotation
 * changes, both in degrees.
 */
public abstract class DisplayOrientationDetector {

    private final OrientationEventListener orientationEventListener;
    private Display display;
    /**
     * -1 never equals a real rotation, so the first reading after enable always reports.
     */
    private int lastDisplayRotation = -1;

    public DisplayOrientationDetector(Context context) {
        orientationEventListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN || display == null) {
                    return;
                }
                int rotation = display.getRotation();
                if (rotation != lastDisplayRotation) {
                    lastDisplayRotation = rotation;
                    // The angle is rounded to the nearest quarter turn: 50 gives 90, and 350 gives
                    // 0.
                    int device = ((orientation + 45) / 90 % 4) * 90;
                    onDisplayOrientationChanged(rotation * 90, device);
                }
            }
        };
    }

    public void enable(Display display) {
        this.display = display;
        lastDisplayRotation = -1;
        orientationEventListener.enable();
    }

    public void disable() {
        orientationEventListener.disable();
        display = null;
    }

    public abstract void onDisplayOrientationChanged(int displayOrientation, int deviceOrientation);
}
