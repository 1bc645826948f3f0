/*
 * Drives a React engine built with developer support under Robolectric and checks the RNX dev
 * support around it. The engine's dev support manager uses the settings object kept for its
 * project id, and builds its bundle URL from that project's host. Two dev menu options start
 * screens that write back to that project only. The log screen saves filters and logging, and a
 * broadcast follows it. The bundle screen saves a host and port. Ordered broadcasts, sent as adb
 * would send them, switch the main project's bridge log. send and choose wrap the broadcast and
 * the dev menu steps each test repeats.
 */
package com.obdetro.react.devsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.facebook.rn30.react.R;
import com.obdetro.debugbutton.DebugButtonTest;
import com.obdetro.react.devsupport.log.DevLogActivity;
import com.obdetro.react.devsupport.view.DevJsBundleActivity;
import com.obdetro.react.devsupport.view.ReactJsBundleListView;
import com.obdetro.react.init.RnxInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

/** A project's engine gets the RNX dev support: its settings, its dev server, and its dev menu's screens. */
@RunWith(RobolectricTestRunner.class)
public class DevSupportTest {

    /**
     * Each test passes its own project id so settings stored by one test's engine are not read by
     * another's; BEFORE_CREATE keeps the engine from starting resumed.
     */
    static ReactInstanceManager engine(Application app, String projectId) {
        return ReactInstanceManager.builder()
                .setApplication(app)
                .setProjectId(projectId)
                .setJSMainModulePath("index.android.js")
                .setBundleAssetName("index.bundle")
                .setUseDeveloperSupport(true)
                .setInitialLifecycleState(LifecycleState.BEFORE_CREATE)
                .build();
    }

    @Test
    public void engineOfADebugBuildUsesTheProjectsSettingsAndServer() {
        // The application is started as a debug build, which the RNX dev support path is run under
        // here.
        Application app = DebugButtonTest.start("debug");
        DevSupportManager devSupport = engine(app, "support-server").getDevSupportManager();
        assertTrue(devSupport instanceof RNXDevSupportManagerImpl);
        RNXDevSettingImpl settings = RNXDevSettingImpl.get(app, "support-server");
        // RNXDevSettingImpl.get hands back one object per project id, and the dev support manager
        // holds that same object.
        assertSame(settings, devSupport.getDevSettings());

        settings.setDebugServerHost("10.0.0.9:8099");
        assertTrue(devSupport.getSourceUrl(), devSupport.getSourceUrl().startsWith("http://10.0.0.9:8099/index.android.js.bundle"));
        // A second project with its own host and engine must not move the first engine's URL.
        RNXDevSettingImpl.get(app, "support-other").setDebugServerHost("10.0.0.7:8077");
        engine(app, "support-other").getDevSupportManager().getSourceUrl();
        assertTrue(devSupport.getSourceUrl().startsWith("http://10.0.0.9:8099/"));
    }

    @Test
    public void devMenuOpensTheLogSettingsOfItsProject() {
        Application app = DebugButtonTest.start("debug");
        ReactInstanceManager engine = engine(app, "support-log");
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();
        // The dev menu is shown over the resumed host activity, so one is resumed first.
        engine.onHostResume(page.get());
        choose(engine, app.getString(R.string.pub_react_dev_log));
        page.pause();
        // The menu's choice starts the activity through the application; the shadow keeps the
        // intent instead of launching it.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DevLogActivity.class.getName(), started.getComponent().getClassName());

        // The screen is built from the intent that was started, so it carries the project the menu
        // was opened for.
        DevLogActivity logScreen = Robolectric.buildActivity(DevLogActivity.class, started).setup().get();
        LinearLayout rows = logScreen.findViewById(R.id.dev_log_ll_filter);
        // The first filter row is the one the assertions below expect to set the NATIVE filter.
        rows.getChildAt(0).performClick();
        logScreen.findViewById(R.id.dev_reactlog_ll_print_as).performClick();
        // Saving writes the settings, sends the broadcast checked below, and finishes the screen.
        logScreen.findViewById(R.id.dev_log_save).performClick();

        RNXDevSettingImpl settings = RNXDevSettingImpl.get(app, "support-log");
        assertEquals(Boolean.TRUE, settings.getLogFilterMap().get("NATIVE"));
        assertTrue(settings.isCanPrintLog());
        // The main project's filters stay untouched by a save for support-log.
        assertEquals(null, RNXDevSettingImpl.get(app, RnxInitHelper.mainProjectId).getLogFilterMap().get("NATIVE"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The toggle is expected to be the last broadcast sent after the save.
        Intent toggle = sent.get(sent.size() - 1);
        assertEquals("com.obdetro.react.modules.debugtool.DebugToolModule_TOGGLE_JS_LOG_ACTION", toggle.getAction());
        assertEquals(false, toggle.getBooleanExtra("enable", true));
        assertTrue(logScreen.isFinishing());
    }

    @Test
    public void devMenuOpensTheJsBundleSourceOfAHybridId() {
        Application app = DebugButtonTest.start("debug");
        ReactInstanceManager engine = engine(app, "support-bundle");
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();
        engine.onHostResume(page.get());
        choose(engine, app.getString(R.string.pub_react_dev_jsbundle));
        page.pause();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DevJsBundleActivity.class.getName(), started.getComponent().getClassName());

        DevJsBundleActivity screen = Robolectric.buildActivity(DevJsBundleActivity.class, started).setup().get();
        List<RNXDevSettingImpl> ids = RNXDevSettingImpl.getSettingsList(app);
        // Rows are tagged with their index in the settings list, so the project's row is found by
        // its tag and its parent is the list view.
        int index = ids.indexOf(RNXDevSettingImpl.get(app, "support-bundle"));
        ReactJsBundleListView list = (ReactJsBundleListView) screen.findViewById(R.id.dev_jsbundle_et_add).getRootView()
                .findViewWithTag(index).getParent();
        list.getChildAt(index).performClick();
        screen.findViewById(R.id.dev_jsbundle_rb_local_server).performClick();
        ((EditText) screen.findViewById(R.id.dev_jsbundle_et_host)).setText("10.0.0.5");
        ((EditText) screen.findViewById(R.id.dev_jsbundle_et_port)).setText("");
        screen.findViewById(R.id.dev_jsbundle_detail_save).performClick();
        assertEquals(InitEnvironment.RELEASE, RNXDevSettingImpl.get(app, "support-bundle").getEnv());

        ((EditText) screen.findViewById(R.id.dev_jsbundle_et_port)).setText("8090");
        screen.findViewById(R.id.dev_jsbundle_detail_save).performClick();
        RNXDevSettingImpl settings = RNXDevSettingImpl.get(app, "support-bundle");
        assertEquals(InitEnvironment.DEV, settings.getEnv());
        assertEquals("10.0.0.5:8090", settings.getDebugServerHost());
        // After a save the list of ids is expected to be shown again.
        assertTrue(list.isShown());
    }

    @Test
    public void adbBroadcastsToggleTheBridgeLogOfTheMainProject() {
        Application app = DebugButtonTest.start("debug");
        // RNXLogReceiver.init registers the receiver for the DEBUG_RNX actions before any is sent.
        RNXLogReceiver.init();
        boolean before = RNXDevSettingImpl.get(app, RnxInitHelper.mainProjectId).isCanPrintLog();

        // The first toggle flips the main project's bridge log, and the reply text depends on
        // whether logging was on before.
        assertEquals("Bridge Log " + (before ? "关闭" : "开启"), send(app, new Intent("DEBUG_RNX_ENABLE_BRIDGE_LOG")));
        assertEquals(!before, RNXDevSettingImpl.get(app, RnxInitHelper.mainProjectId).isCanPrintLog());
        // Without a projectId extra the print action answers with one message, and with an id that
        // has no engine it answers with another.
        assertEquals("需要输入ProjectId", send(app, new Intent("DEBUG_RNX_PRINT_BRIDGE_MODULE")));
        assertEquals("无效的ProjectId", send(app, new Intent("DEBUG_RNX_PRINT_BRIDGE_MODULE").putExtra("projectId", "no-engine")));
    }

    /** An ordered broadcast as `adb shell am broadcast` sends it; the result data it comes back with. */
    static String send(Application app, Intent intent) {
        // A one-element array lets the anonymous receiver hand its result back.
        final String[] result = new String[1];
        // The receiver passed here runs last in an ordered broadcast, so it reads the result data
        // RNXLogReceiver set; RESULT_CANCELED and null data are the starting values.
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultData();
            }
        }, null, Activity.RESULT_CANCELED, null, null);
        // The broadcast is delivered on the main looper, so it must run before the result is read.
        ShadowLooper.idleMainLooper();
        return result[0];
    }

    /** Shows the engine's dev menu and picks the option of that name. */
    static void choose(ReactInstanceManager engine, String option) {
        engine.getDevSupportManager().showDevOptionsDialog();
        // The dialog is shown through the main looper, so it is idled before the latest dialog is
        // taken.
        ShadowLooper.idleMainLooper();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(menu).getItems());
        // On failure the message lists the menu's items.
        assertTrue(items.toString(), items.contains(option));
        shadowOf(menu).clickOnItem(items.indexOf(option));
        // Work posted by the click, such as starting an activity, runs here.
        ShadowLooper.idleMainLooper();
    }
}
