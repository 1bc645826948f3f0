package com.obdetro.react.modules.vcmanager;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableMap;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.obdetro.react.init.RNPageStack;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.ModulesTestHost.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * RNXVCManager records the pages JS shows in an activity under its vcTag, and RNXJSEngineManager
 * tells which engine runs the project's JS.
 */
@RunWith(RobolectricTestRunner.class)
public class VCManagerTest {
    private final ModulesTestHost host = new ModulesTestHost();

    @Test
    public void pagesAreRecordedUnderTheirVcTag() {
        // The launch options of a page's root view carry the key its activity is being given.
        int vcTag = ActivityStackUtil.getNextUniquekey();
        // The pages are kept in the order given, so the stored list must equal this one element by
        // element.
        host.module(VCManager.class).recordPages(vcTag, JavaOnlyArray.of("home", "home/detail"));
        assertEquals(Arrays.asList("home", "home/detail"), RNPageStack.inst().getRawPageInfo().get(vcTag).pages);
    }

    @Test
    public void theEngineOfTheProjectIsTold() {
        Result info = new Result();
        host.module(JSEngineManager.class).getEngineInfo(info);
        // The engine and the React Native version come back together in one map, and both are read
        // as strings.
        assertEquals("JSC", ((ReadableMap) info.value).getString("engine"));
        assertEquals("RN63", ((ReadableMap) info.value).getString("rnVersion"));
    }
}
