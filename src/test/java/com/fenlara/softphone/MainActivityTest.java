/*
 * Drives MainActivity through Page, which starts the Capacitor bridge and calls SoftphoneNative as
 * the page would. The tests check that the plugin is loaded and that inForeground follows pause
 * and resume. They check that app links are filtered, passed to a "link" listener and kept once
 * for takeLink. They also check that the ring's Answer action, delivered as a new intent, cancels
 * the ring, raises a "launch" event, shows the activity over the lock screen and leaves a pending
 * answer.
 */
package com.fenlara.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The same launcher intent that SoftphoneNativeTest uses to start its page.
     */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void startsFromTheLauncherWithThePluginLoaded() {
        Page page = new Page(launcher());
        assertNotNull(page.activity.getBridge().getPlugin("SoftphoneNative"));
        assertTrue(MainActivity.inForeground);
        page.controller.pause();
        assertFalse(MainActivity.inForeground);
        page.controller.resume();
        assertTrue(MainActivity.inForeground);
    }

    @Test
    public void anAppLinkReachesThePageAndIsKeptForTakeLink() {
        Page page = new Page(launcher());
        page.listen("link");
        String link = "https://chat.example/#add=abc";
        // The https link travels encoded in the link query parameter of a softphone: URI; both the
        // event and takeLink expect it back in its plain https form.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("softphone:?link=" + Uri.encode(link)));
        page.controller.newIntent(view);
        page.settle();
        assertTrue(page.last().contains("\"data\":{\"link\":\"" + link + "\"}"));
        // The activity empties the intent's data once it has read the link.
        assertNull(view.getData());
        // takeLink hands the link out once: it nulls MainActivity.pendingLink, so the second call
        // resolves with an empty object.
        assertTrue(page.call("takeLink", "{}").contains("\"data\":{\"link\":\"" + link + "\"}"));
        assertTrue(page.call("takeLink", "{}").contains("\"data\":{}"));
    }

    @Test
    public void linksWithoutAMarkerOrNotHttpsAreDropped() {
        Page page = new Page(launcher());
        // Both links are dropped, yet their data is still cleared: the first is https without the
        // add marker, and the second has the marker but uses plain http.
        for (String link : new String[] {"https://chat.example/about", "http://chat.example/#add=abc"}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            page.controller.newIntent(view);
            assertNull(view.getData());
        }
        assertNull(MainActivity.pendingLink);
        // An https path under /i/ is kept as well, stored exactly as given.
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/i/xyz")));
        assertEquals("https://chat.example/i/xyz", MainActivity.pendingLink);
    }

    @Test
    public void answerFromTheNotificationStopsTheRingAndTellsThePage() {
        Page page = new Page(launcher());
        String launch = page.listen("launch");
        // Pausing makes inForeground false, and the push-path wake needs that before it will post
        // a ring.
        page.controller.pause();
        Prefs.setContacts(app, "{\"g1\":{\"name\":\"Ada\"}}");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Ring.wake(app, "call", "g1", false);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification ring = shadowOf(manager).getNotification(Ring.RING_ID);
        Notification.Action answer = ring.actions[1];
        assertEquals("Answer", answer.title.toString());

        // The Answer PendingIntent's saved Intent is handed to the running activity as a new
        // intent, instead of being sent through the PendingIntent.
        page.controller.newIntent(shadowOf(answer.actionIntent).getSavedIntent());
        page.settle();
        assertNull(shadowOf(manager).getNotification(Ring.RING_ID));
        // listen returned the callback-id marker, so finding it in the last script shows that the
        // launch event reached the page.
        assertTrue(page.last().contains(launch));
        assertTrue(shadowOf(page.activity).getShowWhenLocked());
        // The pending answer carries both the action and the tag g1.
        assertTrue(page.call("takePending", "{}").contains("\"data\":{\"action\":\"answer\",\"g\":\"g1\"}"));
    }
}
