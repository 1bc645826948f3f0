/*
 * Tests the hybrid web view manager, taken from the package through ViewsTestHost at RN63. The
 * first test runs one web view through loading, the JS bridge in both directions, page errors,
 * downloads, and host filtering of the bridge and of geolocation. The second test runs the file
 * chooser from its dialog to the activity result. Robolectric shadows expose the clients and JS
 * objects the view installed, so the tests call them as the page would. View events are read from
 * `host.events` by index, and JS module calls through `host.lastJsCall`.
 */
package com.obdetro.react.views.hywebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.touch.JSResponderHandler;
import com.facebook.react.uimanager.events.Event;
import com.garronix.rnx_adr.R;
import com.obdetro.react.views.ViewsTestHost;
import com.obdetro.react.views.webview.WebviewDownloadManager;
import com.obdetro.tool.RNVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HyWebViewManagerTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own host.
     */
    private final ViewsTestHost host = new ViewsTestHost(RNVersion.Version.RN63);

    @Test
    public void hybridViewHandsPageCallsToReactAndAnswersThePage() throws Exception {
        ViewsTestHost.startDebugBuild();
        HyWebViewManager manager = host.fromPackage(HyWebViewManager.class);
        // `createView` returns a frame whose first child is the web view. The id set on the frame
        // is also the web view's, as the check against 31 shows.
        ViewGroup frame = manager.createView(host.themedContext, null, null, new JSResponderHandler());
        frame.setId(31);
        // `source` loads the URL, and `registerHandlerNames` lists the handlers that React
        // answers.
        manager.updateProperties(frame, ViewsTestHost.props(
                "source", JavaOnlyMap.of("uri", "https://m.alpha-shop.example/p"),
                "registerHandlerNames", JavaOnlyArray.of("share")));
        HyWebView web = (HyWebView) frame.getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(31, web.getId());
        assertEquals("https://m.alpha-shop.example/p", shadow.getLastLoadedUrl());

        // A page of a listed host gets the bridge script once it starts showing.
        WebViewClient client = shadow.getWebViewClient();
        WebChromeClient chrome = shadow.getWebChromeClient();
        client.onPageStarted(web, "https://m.alpha-shop.example/p", null);
        chrome.onProgressChanged(web, 30);
        assertTrue(shadow.getLastEvaluatedJavascript().contains("isRNXBridge"));
        // The events are recorded in order: loading start first, then progress.
        assertEquals("topLoadingStart", event(0)[1]);
        assertEquals("topProgressChange", event(1)[1]);

        // The page calls the handler React registered; React gets it and answers.
        pageSays(web, "WebViewJavascriptBridge", "{\"handlerName\":\"share\",\"callbackId\":\"cb1\",\"data\":{\"title\":\"t\"}}");
        // The call to `emit` arrives asynchronously, so the test idles until it is recorded.
        ViewsTestHost.idleUntil(() -> host.lastJsCall("emit") != null);
        Object[] call = host.lastJsCall("emit");
        // The payload names the frame's tag (31), the handler, the callback id and the page's
        // data.
        assertEquals("RNXWebViewCallback", call[1]);
        ReadableMap sent = (ReadableMap) call[2];
        assertEquals(31, sent.getInt("reactTag"));
        assertEquals("share", sent.getString("handlerName"));
        assertEquals("cb1", sent.getString("callbackId"));
        assertEquals("t", ViewsTestHost.values(sent.getMap("parameter")).get("title"));
        // `removeCallback` hands back the pending callback for `cb1`. Running it with `{done:
        // true}` sends the page `ret: true` and that data under `responseId` `cb1`, as a
        // `javascript:` URL.
        web.removeCallback("cb1").run(JavaOnlyMap.of("done", true));
        ViewsTestHost.idleUntil(() -> shadow.getLastLoadedUrl().contains("cb1"));
        assertEquals("javascript:WebViewJavascriptBridge._android2js('"
                + "{\"responseData\":{\"ret\":true,\"data\":{\"done\":true}},\"responseId\":\"cb1\"}')", shadow.getLastLoadedUrl());

        // An uncaught error of the page reaches React.
        pageSays(web, "GarronixRNXBridge", "{\"message\":\"boom\"}");
        // The newest recorded event is the runtime error.
        Object[] error = event(host.events.size() - 1);
        assertEquals("topJSRuntimeError", error[1]);
        // `errMsg` carries the page's message string unparsed.
        assertEquals("{\"message\":\"boom\"}", ViewsTestHost.values(error[2]).get("errMsg"));

        // A download goes to the listeners of the download manager.
        List<String> downloads = new ArrayList<>();
        // The listener records only the URL. It is removed again because the download manager is
        // shared through `inst()`.
        WebviewDownloadManager.Listener downloadListener = (url, userAgent, disposition, mimetype, length) -> downloads.add(url);
        WebviewDownloadManager.inst().addListener(downloadListener);
        shadow.getDownloadListener().onDownloadStart("https://m.alpha-shop.example/f.pdf", "ua", "", "application/pdf", 10);
        WebviewDownloadManager.inst().removeListener(downloadListener);
        assertEquals(List.of("https://m.alpha-shop.example/f.pdf"), downloads);

        // A page of another host loses the bridge.
        client.onPageStarted(web, "https://other.example/", null);
        // The evaluated script equals the view's removal constant.
        assertEquals(HyWebView.NON_GARRONIX_REMOVE_SCRIPT, shadow.getLastEvaluatedJavascript());

        // Only a page of a listed host gets the location.
        List<String> granted = new ArrayList<>();
        // Each callback records its origin and whether access was allowed: true for the listed
        // host, false for the other.
        chrome.onGeolocationPermissionsShowPrompt("https://m.alpha-shop.example", (origin, allow, retain) -> granted.add(origin + " " + allow));
        chrome.onGeolocationPermissionsShowPrompt("https://other.example", (origin, allow, retain) -> granted.add(origin + " " + allow));
        assertEquals(List.of("https://m.alpha-shop.example true", "https://other.example false"), granted);
    }

    @Test
    public void fileChooserOffersCameraOrAlbumAndGivesThePageThePick() {
        ViewsTestHost.startDebugBuild();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Storage permission is granted, and `onHostResume` makes the activity the react context's
        // current one, so the chooser can start an activity for a result.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.reactContext.onHostResume(activity);
        HyWebViewManager manager = host.fromPackage(HyWebViewManager.class);
        HyWebView web = (HyWebView) manager.createView(host.themedContext, null, null, new JSResponderHandler()).getChildAt(0);
        List<Uri[]> picked = new ArrayList<>();

        // `picked::add` stands in for the page's callback, and the chooser params are null.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, picked::add, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ablum).performClick();
        // The started intent is a chooser that wraps `ACTION_GET_CONTENT` as its `EXTRA_INTENT`.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri photo = Uri.parse("content://media/external/images/1");
        // The result goes back through the react context with the chooser's request code. The page
        // then gets one array whose first element is the photo, and the dialog is closed.
        host.reactContext.onActivityResult(activity, chooser.requestCode, Activity.RESULT_OK, new Intent().setData(photo));

        assertEquals(1, picked.size());
        assertEquals(photo, picked.get(0)[0]);
        assertFalse(dialog.isShowing());
    }

    /**
     * Turns a recorded event into an array of tag, name and payload.
     */
    private Object[] event(int index) {
        return ViewsTestHost.sent((Event<?>) host.events.get(index));
    }

    /** A message of the page's JS to one of the objects the view puts into it. */
    private static void pageSays(HyWebView web, String bridgeName, String message) throws Exception {
        // Finds the object the view registered under `bridgeName` and calls its
        // `_js2android(String)` by reflection. `setAccessible` lets the call go through even if
        // the object's class is not accessible from this package.
        Object bridge = shadowOf(web).getJavascriptInterface(bridgeName);
        Method method = bridge.getClass().getMethod("_js2android", String.class);
        method.setAccessible(true);
        method.invoke(bridge, message);
    }
}
