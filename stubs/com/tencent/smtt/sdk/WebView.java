// Stand-in for Tencent X5 (not served): the X5 web view, handed on to Android's WebView.
package com.tencent.smtt.sdk;

import android.content.Context;

public class WebView extends android.webkit.WebView {

    public WebView(Context context) {
        // Unlike X5, whose WebView is a FrameLayout, this one is an Android WebView.
        super(context);
    }
}
