/*
 * Feeds data messages to PushService through handleIntent and checks what Ring then posts. Each
 * test starts with contact g1 known, notification permission granted and the app not in front. A
 * call gives a full-screen CallStyle ring with two actions, on the calls channel and with a
 * timeout. A message gives one plain notification, and an end cancels the ring. An unknown tag, an
 * app in front or a missing permission posts nothing.
 */
package com.fenlara.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    @Before
    public void contactHandedOver() {
        // The last test breaks each of these three conditions in turn.
        Prefs.setContacts(app, "{\"g1\":{\"name\":\"Ada\"}}");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity.inForeground = false;
    }

    /** Delivers a data message the way firebase-messaging hands it to the service. */
    private void push(String type, String g) {
        // A fresh service each time; handleIntent turns the intent's extras into the RemoteMessage
        // data map that PushService reads "type" and "g" from.
        Robolectric.setupService(PushService.class).handleIntent(
                new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type).putExtra("g", g));
    }

    @Test
    public void aCallRingsFullScreenWithAnswerAndDecline() {
        push("call", "g1");
        Notification ring = shadowOf(manager).getNotification(Ring.RING_ID);
        assertNotNull(ring);
        // The title comes from the contact's name under the tag, not from the push itself.
        assertEquals("Ada", ring.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.CallStyle.class.getName(),
                ring.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(ring.fullScreenIntent);
        assertEquals(2, ring.actions.length);
        assertEquals(Ring.CALLS, ring.getChannelId());
        // The ring expires after Ring.RING_MS, so the system removes it even when no end push
        // arrives.
        assertEquals(Ring.RING_MS, ring.getTimeoutAfter());
    }

    @Test
    public void aMessageNotifies() {
        push("msg", "g1");
        // Exactly one notification: a message posts no ring next to it.
        assertEquals(1, shadowOf(manager).size());
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New message", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ada", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void anEndCancelsTheRingEvenOnceTheContactIsGone() {
        push("call", "g1");
        push("end", "g1");
        assertNull(shadowOf(manager).getNotification(Ring.RING_ID));
        // The second round empties the contacts before the end, and the ring is still cancelled,
        // so cancelling does not depend on the tag being known.
        push("call", "g1");
        Prefs.setContacts(app, "{}");
        push("end", "g1");
        assertNull(shadowOf(manager).getNotification(Ring.RING_ID));
    }

    @Test
    public void nothingIsPostedForAnUnknownTagAnAppInFrontOrWithoutPermission() {
        // Each of these four pushes breaks one condition: an unknown tag, the app in front for a
        // call and for a message, and then a denied permission.
        push("call", "unknown");
        MainActivity.inForeground = true;
        push("call", "g1");
        push("msg", "g1");
        MainActivity.inForeground = false;
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        push("call", "g1");
        // One check covers all four pushes, since any of them posting would leave a notification
        // behind.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
