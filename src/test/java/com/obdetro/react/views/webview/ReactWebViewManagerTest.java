/*
 * Runs the same checks on the plain and the X5 web view managers, using Robolectric's shadow to
 * see what each view loaded. Setting the source loads its URL with its headers. The view's
 * WebViewClient is then called by hand to fire start, finish and error, and the events sent to
 * JavaScript are read back by index.
 */
package com.obdetro.react.views.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.touch.JSResponderHandler;
import com.facebook.react.uimanager.events.Event;
import com.obdetro.react.views.ViewsTestHost;
import com.obdetro.react.views.x5webview.X5WebViewManager;
import com.obdetro.tool.RNVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReactWebViewManagerTest {

    @Test
    public void webViewsLoadTheirSourceAndReportLoading() {
        ViewsTestHost host = new ViewsTestHost(RNVersion.Version.RN63);
        // X5WebViewManager fits in a ReactWebViewManager array, so both go through the same calls.
        for (ReactWebViewManager manager : new ReactWebViewManager[]{
                host.fromPackage(ReactWebViewManager.class), host.fromPackage(X5WebViewManager.class)}) {
            // Events are cleared each round so that indexes 0 to 3 refer to this manager's events.
            host.events.clear();
            WebView view = manager.createView(host.themedContext, null, null, new JSResponderHandler());
            view.setId(21);
            manager.updateProperties(view, ViewsTestHost.props(
                    "source", JavaOnlyMap.of("uri", "https://page.example/a", "headers", JavaOnlyMap.of("X-Token", "t")),
                    "injectedJavaScript", "window.ran = 1"));
            ShadowWebView shadow = shadowOf(view);
            assertEquals("https://page.example/a", shadow.getLastLoadedUrl());
            assertEquals("t", shadow.getLastAdditionalHttpHeaders().get("X-Token"));

            WebViewClient client = shadow.getWebViewClient();
            client.onPageStarted(view, "https://page.example/a", null);
            client.onPageFinished(view, "https://page.example/a");
            // After the page finishes, the injected script runs by being loaded as a javascript:
            // URL, which becomes the last loaded URL.
            assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:") && shadow.getLastLoadedUrl().contains("window.ran = 1"));
            // The error code goes in as -2; the event reports it as the double -2.0.
            client.onReceivedError(view, -2, "host not found", "https://page.example/b");

            assertEquals("topLoadingStart", sent(host, 0)[1]);
            assertEquals("https://page.example/a", values(host, 0).get("url"));
            // Index 2 is sent between finish and error and is not checked here.
            assertEquals("topLoadingFinish", sent(host, 1)[1]);
            assertEquals("topLoadingError", sent(host, 3)[1]);
            // Events carry the view's id, set to 21 above.
            assertEquals(21, sent(host, 3)[0]);
            assertEquals(-2.0, values(host, 3).get("code"));
            assertEquals("host not found", values(host, 3).get("description"));
        }
        WebView x5View = host.fromPackage(X5WebViewManager.class).createView(host.themedContext, null, null, new JSResponderHandler());
        // The X5 manager's views are of the Tencent SDK's WebView type, while still returned as
        // android.webkit.WebView.
        assertTrue(x5View instanceof com.tencent.smtt.sdk.WebView);
    }

    private static Object[] sent(ViewsTestHost host, int index) {
        return ViewsTestHost.sent((Event<?>) host.events.get(index));
    }

    /**
     * Index 2 of the sent array holds the event's payload map.
     */
    private static Map<String, Object> values(ViewsTestHost host, int index) {
        return ViewsTestHost.values(sent(host, index)[2]);
    }
}
