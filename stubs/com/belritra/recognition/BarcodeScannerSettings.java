// Stand-in for the Belritra SDK's recognizer settings: the areas to search and locate codes in (fractions), set through Native.
package com.belritra.recognition;

import android.graphics.RectF;

public final class BarcodeScannerSettings {
    /**
     * Values of the location constraints: the area is a hint, or the only place looked in.
     */
    public static final int CONSTRAINT_HINT = 0;
    public static final int CONSTRAINT_RESTRICT = 1;

    private final long handle = Native.register(this);
    private final RectF searchArea = new RectF(0, 0, 1, 1);
    private final RectF codeLocationArea1d = new RectF(0, 0, 1, 1);
    private final RectF codeLocationArea2d = new RectF(0, 0, 1, 1);
    private int codeLocationConstraint = CONSTRAINT_HINT;

    public long getHandle() { return handle; }

    public RectF getSearchArea() { return new RectF(searchArea); }

    public RectF getCodeLocationArea1d() { return new RectF(codeLocationArea1d); }

    public RectF getCodeLocationArea2d() { return new RectF(codeLocationArea2d); }

    public int getCodeLocationConstraint1d() { return codeLocationConstraint; }

    public int getCodeLocationConstraint2d() { return codeLocationConstraint; }

    void restrictTo(RectF area) {
        searchArea.set(area);
        codeLocationArea1d.set(area);
        codeLocationArea2d.set(area);
        codeLocationConstraint = CONSTRAINT_RESTRICT;
    }
}
