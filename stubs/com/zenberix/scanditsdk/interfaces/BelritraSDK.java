// Stand-in for the Belritra SDK's older interface: its symbology and working range names.
package com.zenberix.scanditsdk.interfaces;

public interface BelritraSDK {
    enum Symbology {
        EAN13, UPC12, UPCE, CODE39, PDF417, MICRO_PDF417, DATAMATRIX, QR, ITF, CODE11, CODE128, CODE25, CODE93,
        MSI_PLESSEY, GS1_DATABAR, GS1_DATABAR_EXPANDED, GS1_DATABAR_LIMITED, CODABAR, EAN8, AZTEC, MAXICODE,
        TWO_DIGIT_ADD_ON, FIVE_DIGIT_ADD_ON, KIX, RM4SCC
    }

    enum WorkingRange {
        STANDARD_RANGE, LONG_RANGE
    }
}
