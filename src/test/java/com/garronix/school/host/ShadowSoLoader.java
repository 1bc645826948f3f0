package com.garronix.school.host;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for the device's native loader: the JVM has no app .so files (and Robolectric
 * gives no nativeLibraryDir), so SoLoader runs in its test mode, where loading a library succeeds
 * without loading anything. Registered in robolectric.properties.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {

    /**
     * Context and flags are ignored. Every call, including a repeated one, does nothing but switch
     * on test mode.
     */
    @Implementation
    protected static void init(Context context, int flags) {
        SoLoader.setInTestMode();
    }
}
