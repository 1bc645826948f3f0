/*
 * Tests the module registered as RNXViewBindManager, which links the offset_y of two scroll views
 * so that moving either one moves the other. host.register gives the views their ids, and the
 * binding is made by those ids. Each scroll is followed by frame, which fires the scroll-changed
 * report a drawn frame would send.
 */
package com.obdetro.react.modules.viewbindmanager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdetro.react.modules.PackagesTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewBindManagerTest {

    /** Two views bound on offset_y scroll together, whichever of them moves. */
    @Test
    public void boundViewsScrollTogether() throws Exception {
        PackagesTestHost.start();
        PackagesTestHost host = new PackagesTestHost(PackagesTestHost.rnxReactPackage(ViewBindManager.class));
        ViewBindManager binder = host.module("RNXViewBindManager");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout screen = new LinearLayout(activity);
        ScrollView left = scrollView(activity);
        ScrollView right = scrollView(activity);
        screen.addView(left, new LinearLayout.LayoutParams(100, 200));
        screen.addView(right, new LinearLayout.LayoutParams(100, 200));
        activity.setContentView(screen);
        host.register(left);
        // Registration gives each view the id that bind looks it up by.
        host.register(right);

        binder.bind(left.getId(), right.getId(), "offset_y");
        // Lets whatever bind posted to the main looper run before any scrolling.
        ShadowLooper.idleMainLooper();
        left.scrollTo(0, 120);
        frame(left);
        assertEquals(120, right.getScrollY());
        right.scrollTo(0, 40);
        // Both views sit in one window and share its ViewTreeObserver, so firing it through left
        // also reports right's scroll.
        frame(left);
        assertEquals(40, left.getScrollY());
    }

    /** The frame's scroll report (ViewRootImpl.draw, which has no surface to draw on here). */
    private static void frame(View view) throws Exception {
        // dispatchOnScrollChanged is not public, hence the reflection.
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(view.getViewTreeObserver());
    }

    private static ScrollView scrollView(Activity activity) {
        ScrollView view = new ScrollView(activity);
        TextView tall = new TextView(activity);
        // A 2000-pixel child in a 200-pixel-high view leaves up to 1800 pixels of scroll, so
        // offsets of 120 and 40 are not clamped.
        tall.setHeight(2000);
        view.addView(tall);
        return view;
    }
}
