// Stand-in for the Belritra SDK's symbology ids.
package com.belritra.recognition;

public final class Barcode {
    public static final int SYMBOLOGY_UNKNOWN = 0;
    public static final int SYMBOLOGY_EAN13 = 1;
    public static final int SYMBOLOGY_EAN8 = 2;
    public static final int SYMBOLOGY_UPCA = 3;
    public static final int SYMBOLOGY_UPCE = 4;
    public static final int SYMBOLOGY_CODE39 = 5;
    public static final int SYMBOLOGY_CODE93 = 6;
    public static final int SYMBOLOGY_CODE128 = 7;
    public static final int SYMBOLOGY_CODE11 = 8;
    public static final int SYMBOLOGY_CODE25 = 9;
    public static final int SYMBOLOGY_PDF417 = 10;
    public static final int SYMBOLOGY_MICRO_PDF417 = 11;
    public static final int SYMBOLOGY_DATA_MATRIX = 12;
    public static final int SYMBOLOGY_QR = 13;
    public static final int SYMBOLOGY_INTERLEAVED_2_OF_5 = 14;
    public static final int SYMBOLOGY_MSI_PLESSEY = 15;
    public static final int SYMBOLOGY_GS1_DATABAR = 16;
    public static final int SYMBOLOGY_GS1_DATABAR_EXPANDED = 17;
    public static final int SYMBOLOGY_GS1_DATABAR_LIMITED = 18;
    public static final int SYMBOLOGY_CODABAR = 19;
    public static final int SYMBOLOGY_AZTEC = 20;
    public static final int SYMBOLOGY_MAXICODE = 21;
    public static final int SYMBOLOGY_TWO_DIGIT_ADD_ON = 22;
    public static final int SYMBOLOGY_FIVE_DIGIT_ADD_ON = 23;
    public static final int SYMBOLOGY_KIX = 24;
    public static final int SYMBOLOGY_RM4SCC = 25;

    public static final int[] ALL_SYMBOLOGIES = {SYMBOLOGY_EAN13, SYMBOLOGY_EAN8, SYMBOLOGY_UPCA, SYMBOLOGY_UPCE,
            SYMBOLOGY_CODE39, SYMBOLOGY_CODE93, SYMBOLOGY_CODE128, SYMBOLOGY_CODE11, SYMBOLOGY_CODE25, SYMBOLOGY_PDF417,
            SYMBOLOGY_MICRO_PDF417, SYMBOLOGY_DATA_MATRIX, SYMBOLOGY_QR, SYMBOLOGY_INTERLEAVED_2_OF_5,
            SYMBOLOGY_MSI_PLESSEY, SYMBOLOGY_GS1_DATABAR, SYMBOLOGY_GS1_DATABAR_EXPANDED, SYMBOLOGY_GS1_DATABAR_LIMITED,
            SYMBOLOGY_CODABAR, SYMBOLOGY_AZTEC, SYMBOLOGY_MAXICODE, SYMBOLOGY_TWO_DIGIT_ADD_ON,
            SYMBOLOGY_FIVE_DIGIT_ADD_ON, SYMBOLOGY_KIX, SYMBOLOGY_RM4SCC};

    private Barcode() {
    }
}
