/*
 * Numeric player lifecycle states, from STATE_ERROR at -1 through STATE_IDLE at 0 to
 * STATE_RELEASED at 8.
 */
package com.garronix.react.modules.videoplayer;

public interface VideoPlayerState {
    int STATE_RELEASED = 8;
    int STATE_COMPLETED = 7;
    int STATE_BUFFERING_PLAYING = 5;
    int STATE_BUFFERING_PAUSED = 6;
    int STATE_PLAYING = 3;
    int STATE_PAUSED = 4;
    int STATE_PREPARED = 2;
    int STATE_IDLE = 0;
    int STATE_PREPARING = 1;
    int STATE_ERROR = -1;
}
