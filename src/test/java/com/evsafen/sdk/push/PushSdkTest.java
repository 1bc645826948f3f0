/*
 * Checks that the two push channels hand their registration tokens and messages to MessageCenter.
 * start runs the SDK, initializes MessageCenter, and adds a listener that records only received
 * messages into a list. The MiPush test initializes MiPushIniter and waits until the MI_PUSH token
 * matches the registration id, then sends a pass-through broadcast. The HMS test sends
 * registration and receive broadcasts, idles the main looper, and checks the HW_PUSH token and the
 * single recorded message.
 */
package com.evsafen.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.evsafen.sdk.SdkSvcStart;
import com.evsafen.sdk.push.hwpush.HWPushManager;
import com.evsafen.sdk.push.mipush.MiPushIniter;
import com.evsafen.sdk.push.mipush.MiPushMessageReceiver;
import com.evsafen.standardwormpex.initutils.QUtil;
import com.garronix.pushcenter.Message;
import com.garronix.pushcenter.MessageCenter;
import com.garronix.pushcenter.PushCommand;
import com.garronix.pushcenter.PushListener;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushSdkTest {
    /**
     * JUnit creates a new instance for each test, so each test starts with an empty list.
     */
    private final List<String> received = new ArrayList<>();

    /**
     * Common start for both tests. The listener must be added before any message is sent, or
     * earlier messages are not recorded.
     */
    private Application start() {
        Application app = SdkSvcStart.run();
        MessageCenter.init(app);
        MessageCenter.getInstance().addPushListener(new PushListener() {
            @Override
            public void onReceiveMessage(String pushType, Message message) {
                // Each message is recorded as one string of type, id, title and extra, for example
                // "MI_PUSH m-1 Hello {}".
                received.add(pushType + " " + message.getMessageId() + " " + message.getTitle() + " " + message.getExtra());
            }

            @Override
            public void onNotificationMessageArrived(String pushType, Message message) {
            }

            @Override
            public void onNotificationMessageClicked(String pushType, Message message) {
            }

            @Override
            public void onCommandResult(String pushType, PushCommand commandResult) {
            }
        });
        return app;
    }

    /** At start MiPush is registered, its id becomes the MI_PUSH token, and its messages reach the message center. */
    @Test
    public void miPushRegistersAndHandsOnItsMessages() throws Exception {
        Application app = start();
        // The permission is granted before MiPushIniter.init runs.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MiPushIniter.sAppId = "YOUR_MIPUSH_APP_ID";
        MiPushIniter.sAppKey = "YOUR_MIPUSH_APP_KEY";
        // init reads sAppId and sAppKey, so they are set just above.
        MiPushIniter.init(app);
        // Its registration waits for the start's thread to fall idle after the work that the other
        // start-up helpers give it.
        QUtil.shadowRun(new Runnable() {
            @Override
            public void run() {
            }
        }, "test");
        // Polls up to 100 times 50 ms, idling the main looper on each pass, until an MI_PUSH token
        // exists.
        for (int i = 0; i < 100 && MessageCenter.getInstance().getToken(MiPushMessageReceiver.TYPE) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(MiPushClient.getRegId(app));
        // The token that MessageCenter holds for MI_PUSH is exactly the MiPush registration id.
        assertEquals(MiPushClient.getRegId(app), MessageCenter.getInstance().getToken(MiPushMessageReceiver.TYPE));

        // A pass-through message as the push service hands it to the app.
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("messageId", "m-1").putExtra("title", "Hello"));
        // Delivers the broadcast so the receiver can pass the message on.
        ShadowLooper.idleMainLooper();
        // With no extra in the intent, the extra prints as an empty map.
        assertEquals("[MI_PUSH m-1 Hello {}]", received.toString());
    }

    /** HMS push's token and messages reach the message center as the HW_PUSH channel. */
    @Test
    public void hmsPushHandsOnItsTokenAndMessages() {
        Application app = start();
        // The registration broadcast carries the token as device_token.
        app.sendBroadcast(new Intent("com.huawei.android.push.intent.REGISTRATION").setPackage(app.getPackageName())
                .putExtra("device_token", "hw-token"));
        // The msg array's first object gives the message id h-1. The key and value of its second
        // object end up in the extra.
        app.sendBroadcast(new Intent("com.huawei.android.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("msg", "[{\"messageId\":\"h-1\"},{\"k\":\"v\"}]"));
        // One idle delivers both broadcasts, in the order they were sent.
        ShadowLooper.idleMainLooper();
        assertEquals("hw-token", MessageCenter.getInstance().getToken(HWPushManager.TYPE));
        assertEquals(1, received.size());
        // The title is null, and the extra is a map printed like {k=v}, so only its start and
        // content are checked.
        assertTrue(received.get(0), received.get(0).startsWith("HW_PUSH h-1 null {") && received.get(0).contains("k=v"));
    }
}
