package com.evsafen.bugly;

/**
 * Automatically generated file.
 */
public final class R {
    private R() {

    }
}
