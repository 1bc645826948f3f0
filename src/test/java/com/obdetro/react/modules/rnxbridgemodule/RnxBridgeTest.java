/*
 * Checks two answers of RnxBridge made through the RNX package host: its constants expose
 * PackagesTestHost.PROJECT_ID under "projectId", and sendBroadcast to another project rejects with
 * code "1001".
 */
package com.obdetro.react.modules.rnxbridgemodule;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.obdetro.react.modules.ModulesTestHost.Result;
import com.obdetro.react.modules.PackagesTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RnxBridgeTest {

    /** RNXBridge names its project to JS; a broadcast with no JS engine running is refused with 1001. */
    @Test
    public void namesItsProjectAndRefusesABroadcastWithNoEngine() {
        PackagesTestHost.start();
        PackagesTestHost host = new PackagesTestHost(PackagesTestHost.rnxReactPackage(RnxBridge.class));
        RnxBridge bridge = host.module("RNXBridge");
        assertEquals(PackagesTestHost.PROJECT_ID, bridge.getConstants().get("projectId"));

        Result sent = new Result();
        // sent.code is read without waiting, so the rejection comes back before sendBroadcast
        // returns.
        bridge.sendBroadcast(JavaOnlyArray.of("other-project"), JavaOnlyMap.of("msg", "hi"), sent);
        assertEquals("1001", sent.code);
    }
}
