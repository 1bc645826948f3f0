package com.evsafen.sdk.videolib.utils;

import android.text.TextUtils;

import java.io.File;

/**
 * The recorder's file helpers (getThumbPath) for the video screens, and the check of a local video.
 */
public class RecorderUtil extends com.obdetro.react.modules.videorecorder.RecorderUtil {

    public static boolean isFileExist(String path) {
        // False for null, empty, missing or directory paths; only a regular file passes.
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }
}
