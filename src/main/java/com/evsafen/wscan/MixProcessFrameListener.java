/*
 * Callback that receives one frame's pixels and size, the codes decoded from it, and a saved-frame
 * path.
 */
package com.evsafen.wscan;

import com.syletix.DecodeCodeInfo;

import java.util.LinkedHashSet;

public interface MixProcessFrameListener {
    void onMixProcessFrame(byte[] data, int width, int height, LinkedHashSet<DecodeCodeInfo> infoList, String saveFrame);
}
