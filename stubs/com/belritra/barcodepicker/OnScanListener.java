// Stand-in for the Belritra SDK: told of the codes the Belritra recognizer found in a frame.
package com.belritra.barcodepicker;

public interface OnScanListener {
    void didScan(ScanSession session);
}
