/*
 * Checks that PrivacyModule's agree resolves "success" and leaves consent both in the
 * "user_privacy" shared preferences and in GlobalEnv. It also checks that hasAgreed, asked only
 * after agree, resolves true.
 */
package com.obdetro.react.modules.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evsafen.GlobalConstants;
import com.evsafen.GlobalEnv;
import com.obdetro.react.modules.ModulesTestHost.Result;
import com.obdetro.react.modules.PackagesTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyModuleTest {

    /** The user's consent given through JS is kept (for the next start too) and told back. */
    @Test
    public void keepsTheConsentJsGives() {
        PackagesTestHost.start();
        PackagesTestHost host = new PackagesTestHost(PackagesTestHost.rnxReactPackage(PrivacyModule.class));
        PrivacyModule module = host.module("PrivacyModule");

        Result agreed = new Result();
        module.agree(agreed);
        assertEquals("success", agreed.value);
        // Only the presence of the key is checked here, not its stored value; the environment copy
        // holds the string "true", while hasAgreed resolves a boolean.
        assertTrue(host.context.getSharedPreferences("user_privacy", Context.MODE_PRIVATE).contains(GlobalConstants.PRIVACY_USER_AGREED));
        assertEquals("true", GlobalEnv.getEnvironment(GlobalConstants.PRIVACY_USER_AGREED));
        Result after = new Result();
        module.hasAgreed(after);
        assertEquals(true, after.value);
    }
}
