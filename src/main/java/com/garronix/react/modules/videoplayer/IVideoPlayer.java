/*
 * Declares the operations a video player exposes: setting a source, optionally with headers, plus
 * playback control, seeking, volume, speed and position or duration queries.
 */
package com.garronix.react.modules.videoplayer;

import java.util.Map;

public interface IVideoPlayer {

    // 设置视频的播放文件地址
    void setPlayerUrl(String url);

    void setPlayerUrl(String path, Map<String, String> headers);

    void prepare();

    void restart();

    void pause();

    void release();


    void seekTo(long ms);

    int getVolume();

    void setVolume(int value);

    void setVolume(float left, float right);

    int getMaxVolume();

    void setSpeed(float speed);

    void reset();

    long getCurrentPosition();

    long getDuration();
}
