/*
 * Checks three things about RNXSettingsManager. Values it sets land in the Settings singleton that
 * native code reads, get and getAll read them back, and delete removes them from both views.
 */
package com.obdetro.react.modules.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.facebook.react.bridge.ReadableMap;
import com.evsafen.sdk.SdkSvcStart;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.ModulesTestHost.Result;
import com.obdetro.react.utils.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RNXSettingsManager sets and reads the data shared by native code and every project. */
@RunWith(RobolectricTestRunner.class)
public class SettingsModuleTest {
    @Test
    public void valuesAreSharedWithNativeCodeAndDeleted() {
        SdkSvcStart.run();
        SettingsModule settings = new ModulesTestHost().module(SettingsModule.class);
        settings.set("userid", "u-7");
        // Reads straight from the native Settings, not through the module, to show the value is
        // shared.
        assertEquals("u-7", Settings.getInstance().get("userid"));

        Result value = new Result();
        settings.get("userid", value);
        assertEquals("u-7", value.value);
        Result all = new Result();
        settings.getAll(all);
        assertEquals("u-7", ((ReadableMap) all.value).getString("userid"));

        settings.delete("userid");
        Result gone = new Result();
        settings.get("userid", gone);
        // A missing key is answered as an empty string, not null, while getAll leaves the key out
        // entirely.
        assertEquals("", gone.value);
        Result none = new Result();
        settings.getAll(none);
        assertFalse(((ReadableMap) none.value).hasKey("userid"));
    }
}
