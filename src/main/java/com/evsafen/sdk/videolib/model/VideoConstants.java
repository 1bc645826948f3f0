/*
 * Shared constants for video recording: a default maximum duration, a 1280x720 record size, an
 * encoding bit rate, playback result kinds and numeric status codes.
 */
package com.evsafen.sdk.videolib.model;

public interface VideoConstants {
    int DEFAULT_MAX_DURATION = 60000;
    int RECORD_WITH = 1280;
    int RECORD_HEIGHT = 720;
    int ENCODING_BIT_RATE = 1500000;
    int VIDEO_PLAY_NORMAL = 1;
    int VIDEO_PLAY_JS_FINISH = 2;
    int VIDEO_PLAY_EXCEPTION = 3;
    int CODE_100 = 100;
    int CODE_404 = 404;
    int CODE_405 = 405;
    int CODE_406 = 406;
    int CODE_500 = 500;
}
