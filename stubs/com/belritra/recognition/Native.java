// Stand-in for the Belritra SDK's native layer: its handles name Java objects kept here.
package com.belritra.recognition;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Native {
    private static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    private Native() {
    }

    static long register(Object object) {
        long handle = NEXT_HANDLE.getAndIncrement();
        OBJECTS.put(handle, object);
        return handle;
    }

    public static long sc_point_f_make(float x, float y) {
        return register(new PointF(x, y));
    }

    public static long sc_rectangle_f_make(float x, float y, float width, float height) {
        return register(new RectF(x, y, x + width, y + height));
    }

    /**
     * Scanning keeps to the rectangle (the hot spot and orientation are not needed for that).
     */
    public static void sc_barcode_scanner_settings_set_restricted_scan_area(long settings, long rectangle, long hotSpot, int landscape) {
        ((BarcodeScannerSettings) OBJECTS.get(settings)).restrictTo((RectF) OBJECTS.get(rectangle));
    }

    public static void delete_ScPoint(long point) {
        OBJECTS.remove(point);
    }

    public static void delete_ScRectangleF(long rectangle) {
        OBJECTS.remove(rectangle);
    }

    /**
     * The preset of settings as they were before version 4.6.
     */
    public static int SC_HIDDEN_PRESET_ENABLE_PRE4_6_SETTINGS_get() {
        return 1;
    }
}
