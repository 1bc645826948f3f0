// Stand-in for the Umeng share SDK (an outside service): an image to share, by its URL.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    public enum CompressStyle {QUALITY, SCALE}

    public CompressStyle compressStyle = CompressStyle.SCALE;
    private final String mUrl;

    public UMImage(Context context, String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
