// Stand-in for ijkplayer (its native FFmpeg player can't be had): a stream of the media.
package tv.danmaku.ijk.media.player.misc;

/**
 * Unlike ijkplayer, this stub lacks timed-text, subtitle and metadata track types.
 */
public interface ITrackInfo {
    int MEDIA_TRACK_TYPE_UNKNOWN = 0;
    int MEDIA_TRACK_TYPE_VIDEO = 1;
    int MEDIA_TRACK_TYPE_AUDIO = 2;

    int getTrackType();
}
