/*
 * Checks a project's developer settings in RNXDevSettingImpl under Robolectric. A project never
 * touched reads the release environment and port 8081. A listener on another project hears its
 * environment, host and port changes in order, and those changes are stored as text under the
 * project id in the "rnx_developer_settings" preferences without reaching the untouched project.
 * The @Before step clears the cached preferences so each test binds to its own application.
 */
package com.obdetro.react.devsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** A project's developer settings: defaults, what is stored per project, and what listeners hear. */
@RunWith(RobolectricTestRunner.class)
public class DevSettingsTest {

    /** The settings keep the preferences of the process's first context; each test is a new process. */
    @Before
    public void newProcess() {
        // Robolectric gives each test a new Application; without this the static would keep the
        // previous test's preferences.
        ReflectionHelpers.setStaticField(RNXDevSettingImpl.class, "sSp", null);
    }

    @Test
    public void settingsAreKeptPerProjectAndTheInspectorUsesTheDevServer() {
        Application app = RuntimeEnvironment.getApplication();
        RNXDevSettingImpl fresh = RNXDevSettingImpl.get(app, "settings-fresh");
        // Both defaults come from a project id with nothing stored for it.
        assertEquals(InitEnvironment.RELEASE, fresh.getEnv());
        assertEquals("8081", fresh.getPort());

        RNXDevSettingImpl settings = RNXDevSettingImpl.get(app, "settings-dev");
        final List<String> changed = new ArrayList<>();
        settings.addSettingsChangeListener(new RNXDeveloperSettings.SettingsChangeListener() {
            @Override
            public void onChange(String tag, Object oldValue, Object newValue) {
                // Kept as tag=newValue so order and values can be checked as one string.
                changed.add(tag + "=" + newValue);
            }
        });
        settings.setEnv(InitEnvironment.DEV);
        settings.setDebugServerHost("10.1.2.3:8088");
        settings.setDebugServerHost("bad-host");

        assertEquals("10.1.2.3:8088", settings.getInspectorServerHost());
        // One host string is reported as two changes, Host then Port, after the earlier Env
        // change.
        assertEquals("[Env=DEV, Host=10.1.2.3, Port=8088]", changed.toString());
        String stored = app.getSharedPreferences("rnx_developer_settings", Context.MODE_PRIVATE).getString("settings-dev", "");
        assertTrue(stored, stored.contains("\"Env\":\"DEV\"") && stored.contains("\"Port\":\"8088\""));
        // Settings are per project, so settings-dev's changes leave settings-fresh on RELEASE.
        assertEquals(InitEnvironment.RELEASE, RNXDevSettingImpl.get(app, "settings-fresh").getEnv());
    }
}
