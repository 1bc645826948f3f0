package com.obdetro.debugbutton;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obdetro.debugbutton.config.ConfigManager;
import com.obdetro.debugbutton.surface.DropEditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** The config screen edits a project's build types: editing a built-in one makes a copy, kept on pause. */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    @Test
    public void editingABuiltInTypeMakesAKeptCopyAndTellsTheListener() throws Exception {
        // Run in the debug variant; a release build has no button.
        DebugButtonTest.start("debug");
        Files.write(DebugButtonTest.serverFile("config-screen").toPath(), DebugButtonTest.CONFIG.getBytes(StandardCharsets.UTF_8));
        // Loads CONFIG, in which dev's timeout is "5".
        assertEquals("success", DebugButtonTest.register("config-screen", DebugButton.LOAD_INSTANTLY));
        final Map<String, String> told = new HashMap<>();
        DebugButton.getInstance().addOnConfigChangeListener("config-screen", new DebugButton.OnConfigChangeListener() {
            @Override
            public void onConfigChange(Map<String, String> values) {
                told.putAll(values);
            }
        });

        ActivityController<ConfigActivity> controller = Robolectric.buildActivity(ConfigActivity.class,
                new Intent().putExtra("projectID", "config-screen")).setup();
        ConfigActivity activity = controller.get();
        Spinner spinner = activity.findViewById(R.id.debug_button_spinner);
        // With no type chosen yet, the screen opens on "dev" and shows dev's values.
        assertEquals("dev", spinner.getSelectedItem());
        DropEditText timeout = row(activity, "timeout");
        assertEquals("5", timeout.mEditText.getText().toString());

        timeout.mEditText.setText("12");
        // Runs the posted work from the text change, which switches the spinner to the new copy.
        ShadowLooper.idleMainLooper();
        // Editing the built-in dev type switches the spinner to a copy named "devcopy1".
        assertEquals("devcopy1", spinner.getSelectedItem());
        // The listener and preference checks below come after this pause.
        controller.pause();

        assertEquals("12", told.get("timeout"));
        // The kept "12" is returned as an Integer, matching the type of the default 0.
        assertEquals(Integer.valueOf(12), DebugButton.getInstance().get("config-screen", "timeout", 0));
        SharedPreferences kept = RuntimeEnvironment.getApplication().getSharedPreferences("debug_button_config", Context.MODE_PRIVATE);
        // In "debug_button_config", "custom_<projectID>" holds the custom types as JSON by name,
        // and "current_build_type" maps each project to its chosen type.
        assertEquals("12", new JSONObject(kept.getString("custom_config-screen", "{}")).getJSONObject("devcopy1").getString("timeout"));
        assertEquals("devcopy1", new JSONObject(kept.getString("current_build_type", "{}")).getString("config-screen"));
    }

    @Test
    public void aChosenTypeThatIsGoneFallsBackToDev() throws Exception {
        DebugButtonTest.start("debug");
        Files.write(DebugButtonTest.serverFile("config-gone").toPath(), DebugButtonTest.CONFIG.getBytes(StandardCharsets.UTF_8));
        assertEquals("success", DebugButtonTest.register("config-gone", DebugButton.LOAD_INSTANTLY));
        // Names a type that CONFIG doesn't contain.
        ConfigManager.getInstance().getCurrentBuildTypeMap().put("config-gone", "deleted-type");

        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class,
                new Intent().putExtra("projectID", "config-gone")).setup().get();
        // The missing type falls back to dev, whose timeout is 5.
        assertEquals("dev", ((Spinner) activity.findViewById(R.id.debug_button_spinner)).getSelectedItem());
        assertEquals("5", row(activity, "timeout").mEditText.getText().toString());
    }

    /**
     * Matches rows by their title text, searching only the rows currently laid out as children of
     * the list. A name that is absent throws.
     */
    static DropEditText row(ConfigActivity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.debug_button_recycle_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.debug_button_title)).getText().toString())) {
                return list.getChildAt(i).findViewById(R.id.debug_button_edit_text);
            }
        }
        throw new AssertionError("no row " + name);
    }
}
