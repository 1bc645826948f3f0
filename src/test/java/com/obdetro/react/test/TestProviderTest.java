/*
 * Drives the test commands end to end under Robolectric: a debug app is started, TestProvider is
 * set up, and each command intent goes as an ordered broadcast to TestBroadcastReceiver, whose
 * result code and data come back as one "code data" string. The steps build on one another. The JS
 * environment written first is the one loadJs is later asked about. The server config file must be
 * written and registered before serverEnv can modify or select its environments. Failures are
 * expected as result code -1 with a bracketed reason.
 */
package com.obdetro.react.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evsafen.sdk.errors.test.TestBroadcastReceiver;
import com.obdetro.debugbutton.DebugButton;
import com.obdetro.debugbutton.DebugButtonTest;
import com.obdetro.react.devsupport.InitEnvironment;
import com.obdetro.react.devsupport.RNXDevSettingImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The test commands sent to TestBroadcastReceiver (adb, holding DUMP) read and change the dev settings. */
@RunWith(RobolectricTestRunner.class)
public class TestProviderTest {

    @Test
    public void commandsReadAndChangeJsAndServerEnvironments() throws Exception {
        Application app = DebugButtonTest.start("debug");
        TestProvider.init();

        String written = send(app, command("jsEnv").putExtra("projectId", "provider-js").putExtra("mode", "write")
                .putExtra("host", "10.0.0.3").putExtra("port", "8083").putExtra("curModule", "beta").putExtra("betaBranch", "feature-x"));
        // The echoed setting shows curModule upper-cased ("beta" becomes BETA), and debugMode true
        // beside the two flags that stay false.
        assertEquals("0 [write]:{projectId:provider-js, curModule:BETA, betaBranch:feature-x, host:10.0.0.3, port:8083,"
                + " debugInChrome:false, debugMode:true, debugFrame:false}", written);
        assertEquals(InitEnvironment.BETA, RNXDevSettingImpl.get(app, "provider-js").getEnv());

        // Writing CONFIG to the project's server file comes first, because registering with
        // LOAD_INSTANTLY must find it on disk to answer "success".
        Files.write(DebugButtonTest.serverFile("provider-server").toPath(), DebugButtonTest.CONFIG.getBytes(StandardCharsets.UTF_8));
        assertEquals("success", DebugButtonTest.register("provider-server", DebugButton.LOAD_INSTANTLY));
        // kvs is a flat array of alternating key and value, so {"timeout", "9"} sets timeout to 9;
        // the reply names the new environment qa.
        String modified = send(app, command("serverEnv").putExtra("projectId", "provider-server").putExtra("mode", "modify")
                .putExtra("env", "dev").putExtra("newEnv", "qa").putExtra("kvs", new String[]{"timeout", "9"}));
        assertTrue(modified, modified.startsWith("0 [modify] provider-server qa:[") && modified.contains("timeout: 9,"));
        // The change is live at once: reading timeout with default 0 gives 9, not the default.
        assertEquals(Integer.valueOf(9), DebugButton.getInstance().get("provider-server", "timeout", 0));
        send(app, command("serverEnv").putExtra("projectId", "provider-server").putExtra("mode", "select").putExtra("env", "release"));
        // Selecting release brings back that environment's own timeout, 30.
        assertEquals(Integer.valueOf(30), DebugButton.getInstance().get("provider-server", "timeout", 0));

        // A kvs of odd length (here one item) cannot pair up, so the command fails with FORMAT
        // ERROR.
        assertEquals("-1 [FORMAT ERROR]: k1,v1,k2,v2,...", send(app, command("serverEnv").putExtra("projectId", "provider-server")
                .putExtra("mode", "modify").putExtra("env", "dev").putExtra("newEnv", "odd").putExtra("kvs", new String[]{"timeout"})));
        // No config was ever registered for this project.
        assertEquals("-1 [NO LOAD CONFIG]:provider-none", send(app, command("serverEnv").putExtra("projectId", "provider-none")));
        assertEquals("-1 [NO INIT]:provider-js", send(app, command("loadJs").putExtra("projectId", "provider-js")));
    }

    private static Intent command(String cmd) {
        // Every command shares this action; the "cmd" extra names it and the other extras carry
        // its arguments.
        return new Intent("com.obdetro.test").putExtra("cmd", cmd);
    }

    /** The command as an ordered broadcast to the receiver; its result code and data. */
    private static String send(Application app, Intent intent) {
        // An explicit class makes TestBroadcastReceiver the one receiver ahead of the result
        // receiver below.
        intent.setClass(app, TestBroadcastReceiver.class);
        // A one-slot array, since the anonymous receiver can write only through an effectively
        // final local.
        final String[] result = new String[1];
        // The final receiver runs last and sees whatever code and data the command receiver set;
        // the initial code is 0 and the data null.
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultCode() + " " + getResultData();
            }
        }, null, 0, null, null);
        // Robolectric delivers the broadcast on the main looper, so it must be idled here or
        // result[0] would still be null.
        ShadowLooper.idleMainLooper();
        return result[0];
    }
}
