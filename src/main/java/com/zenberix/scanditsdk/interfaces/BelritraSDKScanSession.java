package com.zenberix.scanditsdk.interfaces;

import java.util.List;

/**
 * Provides access to lists of codes at different stages of the processing pipeline.
 */
@Deprecated
public interface BelritraSDKScanSession {
    /** Newly decoded codes. */
    List getNewlyDecodedCodes();

    /** All codes. */
    List getAllCodes();

    /** Returns true if newly localized codes are available. */
    boolean hasNewlyLocalizedCodes();

    /** Clear the code lists. */
    void clear();

    /** Stop scanning. */
    void stopScanning();

    /** Pause scanning. */
    void pauseScanning();

    /** Get the time it took to process the last frame. */
    float getLastFrameTime();
}
