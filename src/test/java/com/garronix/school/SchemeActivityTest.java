/*
 * Opens a deep link straight into SchemeActivity. The test expects the activity to be finishing
 * right after start, and the same link to reach JavaScript later as a scheme event recorded in
 * ShadowJavaScriptModules.CALLS.
 */
package com.garronix.school;

import android.content.Intent;
import android.net.Uri;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.garronix.school.host.Launcher;
import com.garronix.school.host.ShadowJavaScriptModules;

import standin.server.StandInServer;

import static org.junit.Assert.assertTrue;

/** A deep link starts the app through SchemeActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class SchemeActivityTest {

    @BeforeClass
    public static void backend() throws Exception {
        // The server must be running before the link starts the app; its directory is not used
        // here.
        StandInServer.start();
    }

    @Test
    public void deepLinkReachesTheSchemeInterceptors() throws Exception {
        String link = "bfengxuetang://garronix-school/open?moduleName=naive";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // An explicit class name sends the intent to SchemeActivity without intent-filter
        // resolution.
        view.setClassName(RuntimeEnvironment.getApplication(), SchemeActivity.class.getName());
        // isFinishing is true when the activity called finish() while starting.
        assertTrue(Launcher.start(view).isFinishing());
        // The open interceptor builds the engine, then hands the link to JavaScript.
        AppStartTest.runUntil(() -> ShadowJavaScriptModules.CALLS.stream().anyMatch(
                c -> c.startsWith("RCTDeviceEventEmitter.emit[rnx_internal_receiveScheme") && c.contains(link)));
    }

}
