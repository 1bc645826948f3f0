// Stand-in for the Belritra SDK's error indicator of a picker: it logs what a device would show.
package com.belritra.barcodepicker.internal;

import android.content.Context;
import android.util.Log;

public class ErrorIndicator {
    public ErrorIndicator(Context context) {
    }

    /**
     * The camera could not be opened.
     */
    public void showNoCameraAccess() {
        Log.w("BelritraScanner", "No access to the camera");
    }

    /**
     * The app key may not scan with the Belritra recognizer.
     */
    public void showLicenceRefused(String appKey) {
        Log.w("BelritraScanner", "Licence refused for key " + appKey);
    }
}
