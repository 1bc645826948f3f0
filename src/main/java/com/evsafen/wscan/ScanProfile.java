/*
 * Measures one elapsed wall-clock interval in milliseconds per instance, and offers two lazily
 * created shared instances. Calls must run startProfile, then stopProfile, then getProfileTime;
 * out of that order the methods throw NullPointerException. getProfileTimeSafely returns -1
 * instead of throwing.
 */
package com.evsafen.wscan;

public class ScanProfile {

    /**
     * -1 marks a timestamp as unset, and the checks treat any negative value that way.
     */
    private static final long INVALID_TIME = -1L;

    private long startTime = INVALID_TIME;
    private long profileTime = INVALID_TIME;

    private static ScanProfile BELRITRA_INSTANCE;
    private static ScanProfile WSCAN_INSTANCE;

    public static ScanProfile getBelritraInstance() {
        if (BELRITRA_INSTANCE == null) {
            synchronized (ScanProfile.class) {
                if (BELRITRA_INSTANCE == null) {
                    BELRITRA_INSTANCE = new ScanProfile();
                }
            }
        }
        return BELRITRA_INSTANCE;
    }

    public static ScanProfile getWscanInstance() {
        if (WSCAN_INSTANCE == null) {
            synchronized (ScanProfile.class) {
                if (WSCAN_INSTANCE == null) {
                    WSCAN_INSTANCE = new ScanProfile();
                }
            }
        }
        return WSCAN_INSTANCE;
    }

    /**
     * Clears the last result, so getProfileTime throws until the matching stopProfile has run.
     */
    public void startProfile() {
        profileTime = INVALID_TIME;
        startTime = System.currentTimeMillis();
    }

    public void stopProfile() {
        if (startTime < 0) {
            throw new NullPointerException("必须先调用startProfile!");
        }
        profileTime = System.currentTimeMillis() - startTime;
        // Resetting startTime means a second stop without a new start throws.
        startTime = INVALID_TIME;
    }

    /**
     * return profile time if have
     *
     * @return time
     */
    public long getProfileTime() {
        if (profileTime < 0) {
            throw new NullPointerException("必须先调用stopProfile!");
        }
        return profileTime;
    }

    /**
     * return profile time safely ,maybe return INVALID_TIME
     *
     * @return time
     */
    public long getProfileTimeSafely() {
        return profileTime;
    }
}
