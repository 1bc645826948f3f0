/*
 * Maps an integer save mode from the caller to the SDK's save position (album only, cache only, or
 * both), falling back to album only when the value matches none of the three codes.
 */
package com.obdetro.react.utils.screencapture;

import com.evsafen.sdk.utils.ScreenShotTools;

public class ScreenCaptureUtils
{
    public static ScreenShotTools.SavePosition castSaveModeToSavePosition(int saveMode)
    {
        // Default kept when saveMode is none of the three codes, so for example 0 or 100004 both
        // yield album only.
        ScreenShotTools.SavePosition savePosition = ScreenShotTools.SavePosition.OnlySystemPhotoDirectory;

        // 100001 仅相册, 100002 仅缓存, 100003 相册和缓存
        if (saveMode == 100001) {
            savePosition = ScreenShotTools.SavePosition.OnlySystemPhotoDirectory;
        } else if (saveMode == 100002) {
            savePosition = ScreenShotTools.SavePosition.OnlyCache;
        } else if (saveMode == 100003) {
            savePosition = ScreenShotTools.SavePosition.SystemPhotoDirectoryAndCache;
        }


        return savePosition;
    }
}
