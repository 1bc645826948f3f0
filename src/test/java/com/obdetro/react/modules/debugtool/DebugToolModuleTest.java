/*
 * Switches GlobalEnvInitHelper.sEnvironment, a static shared by every test, between its default
 * and DEV. It checks what DebugToolModule reports in each case: the env string and constants, and
 * in DEV whether a broadcast toggling the JS log reaches JS as an event. The @After hook puts the
 * static back to 0, so a test that sets DEV can't carry it into the next test.
 */
package com.obdetro.react.modules.debugtool;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.evsafen.GlobalEnvInitHelper;
import com.evsafen.sdk.SdkSvcStart;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.ModulesTestHost.Result;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * DebugTool: in the release build it answers the production environment; in a debug build it
 * also passes the JS log switch that the dev log page broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugToolModuleTest {
    /**
     * The sEnvironment value under which getConstants reports BuildType Dev.
     */
    private static final int DEV = 2;

    @After
    public void releaseBuild() {
        GlobalEnvInitHelper.sEnvironment = 0;
    }

    @Test
    public void theReleaseBuildIsProduction() {
        DebugToolModule module = new ModulesTestHost().module(DebugToolModule.class);
        Result env = new Result();
        module.getCurrentEnv(env);
        assertEquals("prod", env.value);
        Map<String, Object> constants = module.getConstants();
        assertEquals("Prod", constants.get("BuildType"));
        // The Constants entry is present in this build, as an empty string.
        assertEquals("", constants.get("Constants"));
    }

    @Test
    public void aDebugBuildPassesTheJsLogSwitch() {
        SdkSvcStart.run();
        GlobalEnvInitHelper.sEnvironment = DEV;
        ModulesTestHost host = new ModulesTestHost();
        DebugToolModule module = host.module(DebugToolModule.class);
        assertEquals("Dev", module.getConstants().get("BuildType"));

        // The action is the module's class name plus a suffix, and the enable extra is the switch
        // value the module must pass on.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DebugToolModule.class.getName() + "_TOGGLE_JS_LOG_ACTION").putExtra("enable", true));
        // Runs the queued broadcast delivery, so the receiver has fired before jsCalls is read.
        ModulesTestHost.idle();
        // In each recorded call, index 0 is the JS module, 2 the event name and 3 its payload.
        Object[] call = host.jsCalls.get(host.jsCalls.size() - 1);
        assertEquals("RCTNativeAppEventEmitter", call[0]);
        assertEquals("JSLogEnable", call[2]);
        assertEquals(true, call[3]);
        module.onCatalystInstanceDestroy();
    }
}
