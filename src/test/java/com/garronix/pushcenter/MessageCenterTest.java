/*
 * Tests MessageCenter with MiPush registered: message delivery and receipts, the JS modules for
 * tokens and commands, and alias binding. Before each test, start runs the server and the SDK
 * start, sets the MiPush id and key, and initialises MessageCenter, MiPush and both
 * PushInitHelpers in that order. It then polls until MessageCenter holds a MI_PUSH token. The
 * tests send MiPush broadcasts built by message and read the server's side from files in its
 * directory: receipt scans the posted/receipt forms and aliases reads push_aliases.json. Every
 * wait is a poll with a 20 second limit that fails through assertTrue.
 */
package com.garronix.pushcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.evsafen.sdk.SdkStart;
import com.evsafen.sdk.push.mipush.MiPushIniter;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.rxbus.RxEvent;
import com.evsafen.standardwormpex.initutils.QUtil;
import com.garronix.school.SplashActivity;
import com.obdetro.kit.EventConst;
import com.obdetro.react.init.ReactIniter;
import com.evsafen.rnx.mipushmodule.MiPushCommandQueueHelper;
import com.evsafen.rnx.mipushmodule.MiPushModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.modules.ModulesTestHost;
import com.obdetro.react.modules.push.PushCenterModule;
import com.obdetro.react.modules.push.PushInitHelper;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.StandInServer;

/**
 * The push hub as the start registers it: MiPush messages (through the MiPush stand-in's
 * receiver) reach the listeners once, are receipted to the message's clientCallback, a click with
 * the app in the background launches it and waits for the start flow; the modules give the tokens
 * and run MiPush commands one at a time; aliases are bound on the push server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterTest {
    private Application app;
    private File server;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        app = SdkStart.run();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both the release and beta id and key fields are set, so either pair has values.
        MiPushIniter.sAppId = MiPushIniter.sAppIdBeta = "YOUR_MIPUSH_APP_ID";
        MiPushIniter.sAppKey = MiPushIniter.sAppKeyBeta = "YOUR_MIPUSH_APP_KEY";
        MessageCenter.init(app);
        MiPushIniter.init(app);
        PushInitHelper.init(app);
        com.evsafen.rnx.mipushmodule.PushInitHelper.init(app);
        // MiPushIniter registers once the shadow thread falls idle after work, as the rest of the
        // start gives it.
        QUtil.shadowRun(new Runnable() {
            @Override
            public void run() {
            }
        }, "start");
        // Each turn idles the main looper so that posted registration callbacks run, then sleeps
        // 20 ms; after 20000 ms the assertion fails.
        for (long end = System.currentTimeMillis() + 20000; MessageCenter.getInstance().getToken("MI_PUSH") == null; ) {
            assertTrue("no MiPush registration", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void messagesReachListenersOnceAndAreReceipted() throws Exception {
        final List<String> seen = new CopyOnWriteArrayList<>();
        MessageCenter.getInstance().addPushListener(new PushListener() {
            @Override
            public void onReceiveMessage(String pushType, Message message) {
                seen.add("receive " + message.getMessageId());
            }

            @Override
            public void onNotificationMessageArrived(String pushType, Message message) {
                seen.add("arrive " + message.getMessageId());
            }

            @Override
            public void onNotificationMessageClicked(String pushType, Message message) {
                seen.add("click " + message.getMessageId());
            }

            @Override
            public void onCommandResult(String pushType, PushCommand commandResult) {
            }
        });
        String id = "m" + System.nanoTime();
        Intent arrived = message(PushMessageReceiver.ACTION_MESSAGE_ARRIVED, id);
        app.sendBroadcast(arrived);
        // The same arrived broadcast is sent twice, and the listener must still record a single
        // arrive for this messageId.
        app.sendBroadcast(arrived);
        ShadowLooper.idleMainLooper();
        // Type 1 is the arrival receipt; its targets is this device's MI_PUSH token and its param
        // carries pid 80082.
        JSONObject receipt = receipt(id, 1);
        assertEquals(1, receipt.getInt("type"));
        assertEquals("MI_PUSH", receipt.getString("pushType"));
        assertEquals(MessageCenter.getInstance().getToken("MI_PUSH"), receipt.getString("targets"));
        assertEquals("80082", new JSONObject(receipt.getString("param")).getString("pid"));

        // clicked true on a RECEIVE_MESSAGE broadcast is the notification click, which starts
        // SplashActivity while the app is in the background.
        app.sendBroadcast(message(PushMessageReceiver.ACTION_RECEIVE_MESSAGE, id).putExtra("clicked", true));
        ShadowLooper.idleMainLooper();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The click receipt, type 2, is looked for only after CLEAN_FLOW is posted on RxBus with a
        // project config, which ends the start flow the click waits for.
        RxBus.inst().send(new RxEvent(EventConst.CLEAN_FLOW, ReactIniter.getBuilder().setProjectID("garronix-school").build()));
        assertEquals(2, receipt(id, 2).getInt("type"));
        // Exactly one arrive and then one click; onReceiveMessage is not called for these
        // broadcasts.
        assertEquals(java.util.Arrays.asList("arrive " + id, "click " + id), seen);
    }

    @Test
    public void modulesGiveTokensAndRunMiPushCommandsInTurn() throws Exception {
        ModulesTestHost host = new ModulesTestHost();
        ModulesTestHost.Result info = new ModulesTestHost.Result();
        host.module(PushCenterModule.class).getUsablePushInfo(info);
        // The first usable push entry is MI_PUSH, with the token MessageCenter holds.
        ReadableMap usable = ((ReadableArray) info.await().value).getMap(0);
        assertEquals("MI_PUSH", usable.getString("pushType"));
        assertEquals(MessageCenter.getInstance().getToken("MI_PUSH"), usable.getString("token"));

        // The second command waits until the MiPush service has answered the first.
        MiPushModule miPush = host.module(MiPushModule.class);
        String alias = "a" + System.nanoTime();
        miPush.setAlias(alias);
        miPush.subscribeTopic("t" + alias);
        // Both commands are pending right after the calls, with subscribeTopic queued behind
        // setAlias.
        assertEquals(2, MiPushCommandQueueHelper.getPendingCalls().size());
        // The main looper is idled until the topic shows up, meaning the queued command ran; the
        // alias is checked afterwards.
        for (long end = System.currentTimeMillis() + 20000; !MiPushClient.getAllTopic(app).contains("t" + alias); Thread.sleep(20)) {
            assertTrue("queued command not run", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(MiPushClient.getAllAlias(app).contains(alias));
    }

    @Test
    public void aliasIsBoundAndUnboundOnThePushServer() throws Exception {
        String alias = "u" + System.nanoTime();
        // The loop then reads push_aliases.json until the alias key appears there.
        MessageCenter.getInstance().setAlias(alias);
        JSONObject bound = null;
        for (long end = System.currentTimeMillis() + 20000; bound == null; ) {
            assertTrue("alias not bound", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            bound = aliases().optJSONObject(alias);
        }
        // The binding carries this device's MI_PUSH token as deviceId.
        assertEquals(MessageCenter.getInstance().getToken("MI_PUSH"), bound.getString("deviceId"));
        assertEquals("MI_PUSH", bound.getString("pushType"));
        MessageCenter.getInstance().unsetAlias(alias);
        // This loop only sleeps, without idling the looper, until the alias key is gone.
        for (long end = System.currentTimeMillis() + 20000; aliases().has(alias); ) {
            assertTrue("alias not unbound", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private Intent message(String action, String id) {
        // notifyId and clientCallback go into a nested extra bundle; clientCallback is the address
        // the receipts are posted to.
        Bundle extra = new Bundle();
        extra.putString("notifyId", "n" + id);
        extra.putString("clientCallback", "https://push-api.example/notify/receipt");
        return new Intent(action).setPackage(app.getPackageName()).putExtra("messageId", id)
                .putExtra("title", "Hello").putExtra("extra", extra);
    }

    /** The receipt of that type the push server got for the message: data={id:{...}}. */
    private JSONObject receipt(String id, int type) throws Exception {
        // Retries every 50 ms for up to 20 seconds, listing the directory again on each pass since
        // receipts arrive asynchronously.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(50)) {
            File[] posted = new File(server, "posted/receipt").listFiles();
            // listFiles returns null while the directory does not exist, which is treated as no
            // files.
            for (File file : posted == null ? new File[0] : posted) {
                String form = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
                // Each file is a form body of data= followed by JSON; the prefix is cut and the
                // object under the message id is taken, so receipts for other messages or of other
                // types are skipped.
                JSONObject receipt = new JSONObject(form.substring("data=".length())).optJSONObject(id);
                if (receipt != null && receipt.getInt("type") == type) {
                    return receipt;
                }
            }
            assertTrue("no receipt " + type + " of " + id, System.currentTimeMillis() < end);
        }
    }

    /** The push server's aliases; read again while the server is writing them. */
    private JSONObject aliases() throws Exception {
        File file = new File(server, "push_aliases.json");
        for (int i = 0; ; i++) {
            try {
                // A missing file counts as an empty object, so an alias that is not yet written
                // and one that is unbound look the same.
                return file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
            } catch (org.json.JSONException e) {
                // A JSONException means the file was read mid-write; the read is retried every 50
                // ms, and the exception is rethrown on the 21st failed attempt.
                if (i == 20) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }
}
