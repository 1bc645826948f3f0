/*
 * Converts checksum and symbology identifiers between the older BelritraSDK integer and enum form
 * and the SymbologySettings and Barcode constants. The three methods are static and keep no state,
 * so they can be called in any order. Each is a fixed lookup that falls back to a "none" or
 * "unknown" constant for any value it does not list.
 */
package com.belritra.barcodepicker.internal;

import com.zenberix.scanditsdk.interfaces.BelritraSDK;
import com.belritra.recognition.Barcode;
import com.belritra.recognition.SymbologySettings;

public class ScanSettingsHelper {

  /**
   * Maps a SymbologySettings checksum constant to the integer code used by the older BelritraSDK
   * interface; any value not matched below yields CHECKSUM_NONE.
   */
  public static int newToOldChecksum(final int newChecksum) {
    // The constants are checked in this order, and the first one equal to the argument decides the
    // result; for example, CHECKSUM_MOD_1010 gives 3.
    if(newChecksum == SymbologySettings.CHECKSUM_MOD_10) {
      return 1;
    }
    if(newChecksum == SymbologySettings.CHECKSUM_MOD_11) {
      return 2;
    }
    if(newChecksum == SymbologySettings.CHECKSUM_MOD_1010) {
      return 3;
    }
    if(newChecksum == SymbologySettings.CHECKSUM_MOD_1110) {
      return 4;
    }
    if(newChecksum == SymbologySettings.CHECKSUM_MOD_103) {
      return 5;
    }
    if(newChecksum == SymbologySettings.CHECKSUM_MOD_47) {
      return 6;
    }
    if(newChecksum == SymbologySettings.CHECKSUM_MOD_43) {
      return 7;
    }
    return SymbologySettings.CHECKSUM_NONE;
  }

  /**
   * Uses the same seven pairs as newToOldChecksum in reverse, so 6 gives CHECKSUM_MOD_47. Any
   * other int, including 0 and negatives, gives CHECKSUM_NONE.
   */
  public static int oldToNewChecksum(final int oldChecksum) {
    switch(oldChecksum) {
    case 1:
      return SymbologySettings.CHECKSUM_MOD_10;
    case 2:
      return SymbologySettings.CHECKSUM_MOD_11;
    case 3:
      return SymbologySettings.CHECKSUM_MOD_1010;
    case 4:
      return SymbologySettings.CHECKSUM_MOD_1110;
    case 5:
      return SymbologySettings.CHECKSUM_MOD_103;
    case 6:
      return SymbologySettings.CHECKSUM_MOD_47;
    case 7:
      return SymbologySettings.CHECKSUM_MOD_43;
    default:
      return SymbologySettings.CHECKSUM_NONE;
    }
  }

  /**
   * Translates the older BelritraSDK symbology enum to Barcode symbology constants; enum values
   * without a case yield SYMBOLOGY_UNKNOWN. A null argument throws when the switch reads it.
   */
  public static int oldToNewSymbology(final BelritraSDK.Symbology symbology) {
    switch(symbology) {
    case EAN13:
      return Barcode.SYMBOLOGY_EAN13;
    // The old enum's UPC12 name maps to the UPC-A constant.
    case UPC12:
      return Barcode.SYMBOLOGY_UPCA;
    case UPCE:
      return Barcode.SYMBOLOGY_UPCE;
    case CODE39:
      return Barcode.SYMBOLOGY_CODE39;
    case PDF417:
      return Barcode.SYMBOLOGY_PDF417;
    case MICRO_PDF417:
      return Barcode.SYMBOLOGY_MICRO_PDF417;
    case DATAMATRIX:
      return Barcode.SYMBOLOGY_DATA_MATRIX;
    case QR:
      return Barcode.SYMBOLOGY_QR;
    // The old enum calls interleaved 2 of 5 ITF.
    case ITF:
      return Barcode.SYMBOLOGY_INTERLEAVED_2_OF_5;
    case CODE11:
      return Barcode.SYMBOLOGY_CODE11;
    case CODE128:
      return Barcode.SYMBOLOGY_CODE128;
    case CODE25:
      return Barcode.SYMBOLOGY_CODE25;
    case CODE93:
      return Barcode.SYMBOLOGY_CODE93;
    case MSI_PLESSEY:
      return Barcode.SYMBOLOGY_MSI_PLESSEY;
    case GS1_DATABAR:
      return Barcode.SYMBOLOGY_GS1_DATABAR;
    case GS1_DATABAR_EXPANDED:
      return Barcode.SYMBOLOGY_GS1_DATABAR_EXPANDED;
    case GS1_DATABAR_LIMITED:
      return Barcode.SYMBOLOGY_GS1_DATABAR_LIMITED;
    case CODABAR:
      return Barcode.SYMBOLOGY_CODABAR;
    case EAN8:
      return Barcode.SYMBOLOGY_EAN8;
    case AZTEC:
      return Barcode.SYMBOLOGY_AZTEC;
    case MAXICODE:
      return Barcode.SYMBOLOGY_MAXICODE;
    case TWO_DIGIT_ADD_ON:
      return Barcode.SYMBOLOGY_TWO_DIGIT_ADD_ON;
    case FIVE_DIGIT_ADD_ON:
      return Barcode.SYMBOLOGY_FIVE_DIGIT_ADD_ON;
    case KIX:
      return Barcode.SYMBOLOGY_KIX;
    case RM4SCC:
      return Barcode.SYMBOLOGY_RM4SCC;
    default:
      return Barcode.SYMBOLOGY_UNKNOWN;
    }
  }
}
