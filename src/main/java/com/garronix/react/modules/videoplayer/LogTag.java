/*
 * Defines one constant tag string for media player log output.
 */
package com.garronix.react.modules.videoplayer;

public class LogTag {
    public static final String LOG_TAG = "mediaplayer";
}
