/*
 * With a resumed activity, openURL resolves true and starts an ACTION_VIEW intent whose data is
 * the given URL, recorded by the activity's shadow. An empty URL is rejected with a message.
 */
package com.obdetro.react.modules.linking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.ModulesTestHost.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RNXLinking opens a URL in the app that views it, from the current activity. */
@RunWith(RobolectricTestRunner.class)
public class RNXLinkingModuleTest {
    @Test
    public void openUrlStartsAViewIntentAndAnEmptyUrlIsRefused() {
        ModulesTestHost host = new ModulesTestHost();
        // openURL starts from the current activity, so one is resumed before the call.
        Activity activity = host.resumeActivity();
        RNXLinkingModule linking = host.module(RNXLinkingModule.class);

        Result open = new Result();
        linking.openURL("https://school.example/news?id=1", open);
        assertEquals(true, open.value);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://school.example/news?id=1", started.getDataString());

        Result empty = new Result();
        linking.openURL("", empty);
        // For the empty URL only a message is checked, not a code.
        assertNotNull(empty.message);
    }
}
