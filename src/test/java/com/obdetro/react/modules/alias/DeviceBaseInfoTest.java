/*
 * Starts the SDK with SdkStart.run, saves a gid, and checks that the module's setAlias and
 * unsetAlias reach the server by polling the JSON file of aliases it writes in the directory
 * StandInServer.start returns.
 */
package com.obdetro.react.modules.alias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evsafen.sdk.SdkStart;
import com.evsafen.sdk.uelog.GidHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obdetro.react.modules.ModulesTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.function.Predicate;

import standin.server.StandInServer;

/** RNXDeviceBaseInfoManager binds and unbinds the device's alias at the device info server. */
@RunWith(RobolectricTestRunner.class)
public class DeviceBaseInfoTest {
    /**
     * Rereads the file up to 300 times 50 ms apart (about 15 s), treating a missing file as an
     * empty object; on timeout the error shows the last content read.
     */
    private static JsonNode waitFor(File aliases, Predicate<JsonNode> condition) throws Exception {
        JsonNode node = null;
        for (int i = 0; i < 300; i++) {
            node = aliases.isFile() ? new ObjectMapper().readTree(aliases) : new ObjectMapper().createObjectNode();
            if (condition.test(node)) {
                return node;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the server has " + node);
    }

    @Test
    public void theAliasIsBoundWithTheDevicesIdsAndUnbound() throws Exception {
        File aliases = new File(StandInServer.start(), "device_aliases.json");
        Application app = SdkStart.run();
        GidHelper.getInstance(app).saveGid("gid-42");
        DeviceBaseInfo module = new ModulesTestHost().module(DeviceBaseInfo.class);

        // nanoTime makes the alias unique to this run, so an entry left in the file by an earlier
        // run cannot satisfy the checks.
        String alias = "teacher-" + System.nanoTime();
        module.setAlias(alias);
        JsonNode bound = waitFor(aliases, node -> node.has(alias)).get(alias);
        assertEquals("gid-42", bound.path("gid").asText());
        // The server entry carries the gid saved above, a pid and a positive time.
        assertEquals("80082", bound.path("pid").asText());
        assertTrue(bound.path("time").asLong() > 0);

        module.unsetAlias(alias);
        waitFor(aliases, node -> !node.has(alias));
        module.onCatalystInstanceDestroy();
    }
}
