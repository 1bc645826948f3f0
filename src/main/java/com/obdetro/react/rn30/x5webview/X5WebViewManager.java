package com.obdetro.react.rn30.x5webview;

import com.facebook.rn30.react.uimanager.ViewManager;

/**
 * The rn30 counterpart of the X5 web view; the rn30 layer runs on the RN 0.63 view managers.
 */
public class X5WebViewManager extends com.obdetro.react.views.x5webview.X5WebViewManager implements ViewManager {
}
