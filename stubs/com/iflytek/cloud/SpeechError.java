// Stand-in for the iFlytek speech SDK (an outside service): a failed utterance, by the engine's error code.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private final int mErrorCode;

    public SpeechError(int errorCode) {
        super("text to speech failed");
        mErrorCode = errorCode;
    }

    public String getPlainDescription(boolean withCode) {
        return withCode ? getMessage() + " (error code " + mErrorCode + ")" : getMessage();
    }
}
