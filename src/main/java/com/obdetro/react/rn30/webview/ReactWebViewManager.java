package com.obdetro.react.rn30.webview;

import com.facebook.rn30.react.uimanager.ViewManager;

/**
 * The rn30 counterpart of RCTWebView; the rn30 layer runs on the RN 0.63 view managers.
 */
public class ReactWebViewManager extends com.obdetro.react.views.webview.ReactWebViewManager implements ViewManager {
}
