/*
 * Builds NotificationModule through PackagesTestHost and fetches it by its JS name. It then shows,
 * updates and closes notification "7", reading each result from the shadow NotificationManager.
 * The string id "7" is the int id the notification is posted under. Each call resolves "succ", and
 * an empty id is rejected with a fixed message.
 */
package com.obdetro.react.modules.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.obdetro.react.modules.ModulesTestHost.Result;
import com.obdetro.react.modules.PackagesTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationModuleTest {

    /** JS shows a notification, moves its progress and closes it; each call answers. */
    @Test
    public void showsUpdatesAndClosesANotification() {
        // Started before the host is built.
        PackagesTestHost.start();
        PackagesTestHost host = new PackagesTestHost(PackagesTestHost.rnxReactPackage(NotificationModule.class));
        NotificationModule module = host.module("NotificationModule");
        NotificationManager manager = host.context.getSystemService(NotificationManager.class);

        Result shown = new Result();
        module.showNotification("7", "Homework", "Maths page 12", shown);
        assertEquals("succ", shown.value);
        // The string id "7" is looked up as notification 7.
        Notification notification = shadowOf(manager).getNotification(7);
        assertNotNull(notification);
        assertNotNull("a channel, without which nothing shows from Android 8", manager.getNotificationChannel(notification.getChannelId()));
        assertEquals("Homework", shadowOf(notification).getContentTitle());

        Result progress = new Result();
        module.updateNotificationProgress("7", 42, progress);
        assertEquals("succ", progress.value);
        // The update posts again under id 7, now carrying progress 42 in EXTRA_PROGRESS.
        assertEquals(42, shadowOf(manager).getNotification(7).extras.getInt(Notification.EXTRA_PROGRESS));

        Result closed = new Result();
        module.closeNotification("7", closed);
        assertEquals("succ", closed.value);
        // After closing, no notification is held under id 7.
        assertNull(shadowOf(manager).getNotification(7));

        Result noId = new Result();
        module.showNotification("", "t", "x", noId);
        // The empty id fails with this exact message.
        assertEquals("The params cannot be null!!", noId.message);
    }
}
