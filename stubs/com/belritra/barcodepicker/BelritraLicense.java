// Stand-in for the Belritra SDK's licence: there is no licence server here, so every key is refused.
package com.belritra.barcodepicker;

public final class BelritraLicense {
    private static String sAppKey;

    private BelritraLicense() {
    }

    public static void setAppKey(String appKey) {
        sAppKey = appKey;
    }

    /**
     * Whether the app key set may scan with the Belritra recognizer: never, here.
     */
    static boolean isLicensed() {
        return false;
    }

    static String getAppKey() {
        return sAppKey;
    }
}
