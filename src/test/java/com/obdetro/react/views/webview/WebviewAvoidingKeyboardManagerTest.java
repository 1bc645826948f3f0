/*
 * Checks that a request for keyboard avoidance resolves its promise with "succ". On the next
 * global layout, the page's height is then set to the height of the window's visible frame. The
 * request runs through the React context resumed on a real activity, so the test steps frames
 * until the promise answers.
 */
package com.obdetro.react.views.webview;

import static org.junit.Assert.assertEquals;
import android.app.Activity;
import android.graphics.Rect;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Promise;
import com.obdetro.react.views.ViewsTestHost;
import com.obdetro.tool.RNVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebviewAvoidingKeyboardManagerTest {

    @Test
    public void pageIsFittedToTheWindowPartTheKeyboardLeaves() {
        ViewsTestHost host = new ViewsTestHost(RNVersion.Version.RN63);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout page = new FrameLayout(activity);
        activity.setContentView(page);
        // Frames come with time, as a display's vsync does: the resumed UI manager asks for every frame.
        ShadowChoreographer.setPaused(true);
        // Resumes the React context with this activity as its current one.
        host.reactContext.onHostResume(activity);
        List<Object> resolved = new ArrayList<>();
        // Records each call as its method name and first argument, so a resolve and a reject would
        // both show up.
        Promise promise = (Promise) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Promise.class},
                (proxy, method, args) -> resolved.add(method.getName() + ":" + args[0]));

        host.fromPackage(WebviewAvoidingKeyboardManager.class).avoidingKeyboard(true, promise);
        ViewsTestHost.idleUntil(() -> !resolved.isEmpty());
        // The layout change happens only on a global layout, which this fires by hand.
        page.getViewTreeObserver().dispatchOnGlobalLayout();

        assertEquals(List.of("resolve:succ"), resolved);
        Rect visible = new Rect();
        page.getRootView().getWindowVisibleDisplayFrame(visible);
        // The page's layout params now hold the visible frame's height.
        assertEquals(visible.height(), page.getLayoutParams().height);
    }
}
