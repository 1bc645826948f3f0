/*
 * Works out the scan-area settings for the current display orientation, mapped through a Matrix
 * the caller passes in. If the scan settings hold explicit area settings for that orientation,
 * their rectangles are mapped and copied into a new object. Otherwise the active scanning area and
 * the hotspot are mapped and pushed into the native scanner settings as a restricted scan area.
 * The areas and constraints are then read back from those native settings.
 */
package com.belritra.barcodepicker;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.belritra.base.system.SbSystemUtils;
import com.belritra.recognition.BarcodeScannerSettings;
import com.belritra.recognition.Native;

@SuppressWarnings("WeakerAccess")
public class ScanAreaSetup {

    /**
     * Returns a new object and leaves the input untouched. Each mapRect writes the mapped bounding
     * box into the new object's rectangle. For example, a scale-by-2 matrix turns (0.1, 0.1, 0.5,
     * 0.5) into (0.2, 0.2, 1, 1). The constraints are not geometry, so they are copied unchanged.
     */
    private static ScanAreaSettings transformScanAreaSettings(Matrix transform, ScanAreaSettings areaSettings) {
        ScanAreaSettings newSettings = new ScanAreaSettings();
        transform.mapRect(newSettings.searchArea, areaSettings.searchArea);
        transform.mapRect(newSettings.wideCodeLocationArea, areaSettings.wideCodeLocationArea);
        transform.mapRect(newSettings.squareCodeLocationArea, areaSettings.squareCodeLocationArea);

        newSettings.squareCodeLocationConstraint = areaSettings.squareCodeLocationConstraint;
        newSettings.wideCodeLocationConstraint = areaSettings.wideCodeLocationConstraint;

        return newSettings;
    }

    public static ScanAreaSettings getTransformedScanAreaSettings(Context context,
                                                                  Matrix transform, ScanSettings scanSettings) {

        PointF currentHotspot = scanSettings.getScanningHotSpot();
        // A null context counts as landscape.
        boolean isLandscape = context == null || SbSystemUtils.isDisplayLandscape(context);

        ScanAreaSettings areaSettings;

        if (isLandscape && scanSettings.getAreaSettingsLandscape() != null) {
            areaSettings = scanSettings.getAreaSettingsLandscape();
            return transformScanAreaSettings(transform, areaSettings);
        } else if (!isLandscape && scanSettings.getAreaSettingsPortrait() != null) {
            areaSettings = scanSettings.getAreaSettingsPortrait();
            return transformScanAreaSettings(transform, areaSettings);
        }

        // Index 0 picks the landscape scanning area and 1 the portrait one, the same orientation
        // that the last native argument encodes as 1 or 0.
        final int displayIndex = isLandscape ? 0 : 1;

        RectF activeScanningAreaRect = scanSettings.getActiveScanningArea(displayIndex);

        RectF transformedRect = new RectF();
        transform.mapRect(transformedRect, activeScanningAreaRect);

        float[] hotspotPoints = {currentHotspot.x, currentHotspot.y};
        // mapPoints transforms the array in place, so the two entries now hold the mapped hotspot.
        transform.mapPoints(hotspotPoints);

        long scPoint = Native.sc_point_f_make(hotspotPoints[0],
                hotspotPoints[1]);

        // The native rectangle takes an origin plus a size, not right and bottom edges. A mapped
        // rect (0.2, 0.3, 0.8, 0.7) becomes origin (0.2, 0.3) with size (0.6, 0.4).
        long scRect = Native.sc_rectangle_f_make(transformedRect.left, transformedRect.top,
                transformedRect.width(), transformedRect.height());
        Native.sc_barcode_scanner_settings_set_restricted_scan_area(
                scanSettings.getBarcodeScannerSettings().getHandle(),
                scRect, scPoint, isLandscape ? 1 : 0);

        // Both native handles are freed only after the set call has used them.
        Native.delete_ScPoint(scPoint);
        Native.delete_ScRectangleF(scRect);

        // These values come back from the native settings after the restricted area was applied,
        // and they are not mapped through the transform a second time.
        areaSettings = new ScanAreaSettings();
        BarcodeScannerSettings nativeSettings =
                scanSettings.getBarcodeScannerSettings();
        areaSettings.wideCodeLocationArea = nativeSettings.getCodeLocationArea1d();
        areaSettings.squareCodeLocationArea = nativeSettings.getCodeLocationArea2d();
        areaSettings.searchArea = nativeSettings.getSearchArea();
        areaSettings.squareCodeLocationConstraint = nativeSettings.getCodeLocationConstraint2d();
        areaSettings.wideCodeLocationConstraint = nativeSettings.getCodeLocationConstraint1d();

        return areaSettings;
    }
}
