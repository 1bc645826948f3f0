/*
 * Initializes AppStateUtil before the host so the module can read the app's state, then moves a
 * Robolectric activity to the front and away to make the state change.
 */
package com.obdetro.react.modules.appstate;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReadableMap;
import com.evsafen.sdk.utils.AppStateUtil;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.ModulesTestHost.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;

/** RNXAppState answers the app's state and sends RNXAppStateDidChange as it comes to the front and leaves it. */
@RunWith(RobolectricTestRunner.class)
public class RNXAppStateModuleTest {
    @Test
    public void stateAndItsChanges() {
        AppStateUtil.init(RuntimeEnvironment.getApplication());
        ModulesTestHost host = new ModulesTestHost();
        RNXAppStateModule module = host.module(RNXAppStateModule.class);

        // setup takes the activity to resumed, so the state read next is "active".
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        Result state = new Result();
        module.getCurrentAppState(state, new Result());
        assertEquals("active", ((ReadableMap) state.args[0]).getString("app_state"));

        activity.pause().stop();
        // Two events have been recorded by now: "active" and then, after pause and stop,
        // "background".
        assertEquals(2, host.events("RNXAppStateDidChange").size());
        assertEquals("active", ((ReadableMap) host.events("RNXAppStateDidChange").get(0)).getString("app_state"));
        assertEquals("background", ((ReadableMap) host.events("RNXAppStateDidChange").get(1)).getString("app_state"));

        // After the module is destroyed, starting the activity again adds no event, so the count
        // stays 2.
        module.onCatalystInstanceDestroy();
        activity.start();
        assertEquals(2, host.events("RNXAppStateDidChange").size());
    }
}
