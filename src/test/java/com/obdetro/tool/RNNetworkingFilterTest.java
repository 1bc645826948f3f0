/*
 * Registers two filters with the shared RNNetworkingFilterManager and sends one GET through React
 * Native's NetworkingModule. The first filter tags the request with the project id and returns
 * true. The second returns false and is never called, since a true result ends the filter chain.
 */
package com.obdetro.tool;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.modules.network.NetworkingModule;
import com.facebook.react.shell.MainReactPackage;
import com.obdetro.react.modules.ModulesTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** JavaScript's requests (fetch, XMLHttpRequest) pass the app's network filters before they go out. */
@RunWith(RobolectricTestRunner.class)
public class RNNetworkingFilterTest {

    @Test
    public void filtersSeeEachRequestOfTheProjectAndMayConsumeIt() {
        ModulesTestHost host = new ModulesTestHost();
        NetworkingModule networking = (NetworkingModule) new MainReactPackage().getModule(NetworkingModule.NAME, host.context);
        List<String> seen = new ArrayList<>();
        RNNetworkingFilterManager.getInstance().addFilter((holder, request, callback) -> {
            // The holder gives the project of the module context, here ModulesTestHost.PROJECT_ID.
            request.addHeader("ws_project_id", holder.getProjectId());
            seen.add(request.build().url() + " " + request.build().header("ws_project_id"));
            return true;
        });
        RNNetworkingFilterManager.getInstance().addFilter((holder, request, callback) -> {
            seen.add("second filter");
            return false;
        });

        // Request id 1, with no headers, no body, a text response, no incremental updates, no
        // timeout and no credentials.
        networking.sendRequest("GET", "https://api.example/list", 1, new JavaOnlyArray(), new JavaOnlyMap(),
                "text", false, 0, false);

        // There is only one entry, so the second filter was not called.
        assertEquals(List.of("https://api.example/list " + ModulesTestHost.PROJECT_ID), seen);
    }
}
