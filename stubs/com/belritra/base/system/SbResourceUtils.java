// Stand-in for the Belritra SDK's resource lookup by name.
package com.belritra.base.system;

import android.content.Context;

public final class SbResourceUtils {
    private SbResourceUtils() {
    }

    /**
     * 0 when the app has no such resource.
     */
    public static int getResIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
