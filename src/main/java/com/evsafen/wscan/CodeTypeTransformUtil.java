/*
 * Translates between upper-case symbology names and integer code types using two fixed tables
 * filled once in the static initializer. int2String reads the int-keyed table and String2Integer
 * reads the name-keyed one. Lookups are exact, so callers must pass names in upper case as stored,
 * except for the lowercase "null" key.
 */
package com.evsafen.wscan;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CodeTypeTransformUtil {
    private static Map<String, Integer> sBelritra2Int = new HashMap<>(10);
    private static SparseArray<String> sZxing2String = new SparseArray<>(9);

    static {
        sBelritra2Int.put("null", 0);
        sBelritra2Int.put("ean13".toUpperCase(Locale.US), 8);//EAN_13
        sBelritra2Int.put("ean8".toUpperCase(Locale.US), 7);//EAN_8
        sBelritra2Int.put("upca".toUpperCase(Locale.US), 21);//ZX_UPC_A ZX_EAN_13
        sBelritra2Int.put("data-matrix".toUpperCase(Locale.US), 6);//DATA_MATRIX
        sBelritra2Int.put("qr".toUpperCase(Locale.US), 18);//QR_CODE
        sBelritra2Int.put("code39".toUpperCase(Locale.US), 3);//CODE_39
        sBelritra2Int.put("code128".toUpperCase(Locale.US), 5);//CODE_128
        sBelritra2Int.put("itf".toUpperCase(Locale.US), 256);//ITF
        sBelritra2Int.put("upce".toUpperCase(Locale.US), 22);//UPC_E

        sZxing2String.put(0, "null");
        sZxing2String.put(8, "ean13".toUpperCase(Locale.US));//EAN_13
        sZxing2String.put(7, "ean8".toUpperCase(Locale.US));//EAN_8
        sZxing2String.put(21, "upca".toUpperCase(Locale.US));//ZX_UPC_A ZX_EAN_13
        sZxing2String.put(6, "data-matrix".toUpperCase(Locale.US));//DATA_MATRIX
        sZxing2String.put(18, "qr".toUpperCase(Locale.US));//QR_CODE
        sZxing2String.put(3, "code39".toUpperCase(Locale.US));//CODE_39
        sZxing2String.put(5, "code128".toUpperCase(Locale.US));//CODE_128
        sZxing2String.put(22, "upce".toUpperCase(Locale.US));//UPC_E
    }

    /**
     * Returns null for any type without an entry; 256 appears only in the name-to-int table, so it
     * does not map back to ITF.
     */
    public static String int2String(int type) {
        return sZxing2String.get(type);
    }

    /**
     * Returns null, not 0, for unknown or lower-case names: "qr" gives null while "QR" gives 18.
     */
    public static Integer String2Integer(String type) {
        return sBelritra2Int.get(type);
    }
}
