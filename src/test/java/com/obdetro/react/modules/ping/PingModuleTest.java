/*
 * Checks PingModule's ping loop as JS sees it: each ping is a call to the JS module
 * "PingReceiver", and pings() lists the serial numbers of those calls from the host's recorded
 * jsCalls, in order.
 */
package com.obdetro.react.modules.ping;

import static org.junit.Assert.assertEquals;

import com.obdetro.react.modules.PackagesTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PingModuleTest {

    /** Once pinging, each reply of JS brings the next ping five seconds later. */
    @Test
    public void eachReplyBringsTheNextPing() throws Exception {
        PackagesTestHost.start();
        PackagesTestHost host = new PackagesTestHost(PackagesTestHost.rnxReactPackage(PingModule.class));
        PingModule ping = host.module("RNXPing");
        ping.startPing(); // as its host starts it
        assertEquals(List.of(0), pings(host));

        ping.reply(0);
        // Advancing the main looper by PING_INTERVAL runs the delayed next ping, and the loop then
        // polls up to 100 times every 20 ms, about two seconds, for the second recorded ping.
        ShadowLooper.idleMainLooper(PingModule.PING_INTERVAL, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 100 && pings(host).size() < 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(List.of(0, 1), pings(host));
    }

    private static List<Object> pings(PackagesTestHost host) {
        List<Object> sns = new ArrayList<>();
        // Each recorded call carries the module name at index 0 and the ping's serial number at
        // index 2.
        for (Object[] call : host.jsCalls) {
            if ("PingReceiver".equals(call[0])) {
                sns.add(call[2]);
            }
        }
        return sns;
    }
}
