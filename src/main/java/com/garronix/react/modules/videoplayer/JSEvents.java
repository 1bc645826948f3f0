/*
 * Builds React Native event payloads for the video player and delivers them either app-wide
 * through the device event emitter under Name.desc, or to one native view through
 * RCTEventEmitter.receiveEvent under Name.top. Each payload carries "code" and "description" from
 * a Play state or Error, then "playerid" and "url" from the player, then any extra string
 * key/value pairs.
 */
package com.garronix.react.modules.videoplayer;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class JSEvents {

    /**
     * Each event has two names: top is used for view-targeted events and desc for device-emitter
     * events.
     */
    public enum Name {
        VOLUME_UPDATE("topVolumeUpdate", "onVolumeUpdate"), //音量变化
        PROGRESS_UPDATE("topProgressUpdate", "onProgressUpdate"), //播放进度变化
        BUFFERING_UPDATE("topBufferingUpdate", "onBufferingUpdate"), //缓冲更新
        STATUS_UPDATE("topStatusUpdate", "onStatusUpdate"),
        ERROR_UPDATE("topErrorUpdate", "onErrorUpdate"), //发生错误
        PREPARE_UPDATE("topPlayerPrepareUpdate", "playerPrepareUpdate");

        public final String top;
        public final String desc;

        Name(String top, String desc) {
            this.desc = desc;
            this.top = top;
        }
    }

    enum Error {
        INVALID_OPERATION(0, "invalid_operation"),
        PREPARE_ERROR(1, "prepare_error"),
        UNKNOWN(3, "unknown");// 有的不知道
        public final int code;
        public final String desc;

        Error(int code, String desc) {
            this.code = code;
            this.desc = desc;
        }
    }

    /**
     * 播放状态
     */
    enum Play {
        DEFAULT(0, "default"),
        PREPARING(1, "preparing"),
        PREPARED(2, "prepared"),
        PLAYING(3, "playing"),
        PAUSED(4, "paused"),
        SEEKING(5, "seeking"),
        BUFFERING(6, "buffering"),
        DESTORYED(7, "destoryed"),
        COMPLETED(8, "completed");

        public final int code;
        public final String desc;

        Play(int code, String desc) {
            this.code = code;
            this.desc = desc;
        }
    }

    public static void sendEvent(DeviceEventManagerModule.RCTDeviceEventEmitter emitter, Name name, Play play, RNXVideoPlayer player, String... others) {
        WritableMap map = getEventMap(play);
        addPlayerInfos(map, player);
        addKVs(map, others);
        emitter.emit(name.desc, map);
    }

    public static void sendEvent(DeviceEventManagerModule.RCTDeviceEventEmitter emitter, Name name, Error error, RNXVideoPlayer player, String... others) {
        WritableMap map = getEventMap(error);
        addPlayerInfos(map, player);
        addKVs(map, others);
        emitter.emit(name.desc, map);
    }

    public static void sendEventToView(ReactApplicationContext context, int viewTag, Name name, Play play, RNXVideoPlayer player, String... others) {
        WritableMap map = getEventMap(play);
        addPlayerInfos(map, player);
        addKVs(map, others);
        context.getJSModule(RCTEventEmitter.class).receiveEvent(viewTag, name.top, map);
    }

    public static void sendEventToView(ReactApplicationContext context, int viewTag, Name name, Error error, RNXVideoPlayer player, String... others) {
        WritableMap map = getEventMap(error);
        addPlayerInfos(map, player);
        addKVs(map, others);
        context.getJSModule(RCTEventEmitter.class).receiveEvent(viewTag, name.top, map);
    }

    public static WritableMap getEventMap(Play play) {
        return getEventMap(play.code, play.desc);
    }

    public static WritableMap getEventMap(Error error) {
        return getEventMap(error.code, error.desc);
    }

    public static WritableMap getEventMap(int code, String msg) {
        WritableMap map = Arguments.createMap();
        map.putInt("code", code);
        map.putString("description", msg);
        return map;
    }


    /**
     * Arguments alternate key, value. ("a","1","b","2") puts a="1" and b="2". An odd count throws
     * before anything is put, and a null map or array is ignored.
     */
    public static void addKVs(WritableMap wm, String... strings) {
        if (wm == null || strings == null) return;
        if ((strings.length & 1) != 0)
            throw new IllegalArgumentException("must pair of key and value");

        for (int i = 0; i < strings.length; i += 2) {
            wm.putString(strings[i], strings[i + 1]);
        }
    }

    /**
     * The map may be null, in which case nothing happens, but player must be non-null because it
     * is read directly.
     */
    public static void addPlayerInfos(WritableMap wm, RNXVideoPlayer player) {
        if (wm == null) return;
        wm.putInt("playerid", player.getPlayerId());
        wm.putString("url", player.getUrl());
    }


}
