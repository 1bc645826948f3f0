// Stand-in for the Belritra SDK: one scan of the Belritra recognizer (never made here, its licence being refused).
package com.belritra.barcodepicker;

public final class ScanSession {
    private ScanSession() {
    }
}
