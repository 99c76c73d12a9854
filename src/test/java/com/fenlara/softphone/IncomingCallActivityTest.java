/*
 * Checks the full-screen incoming-call card that a ring opens. Each test first posts a ring
 * through Ring.wake, then builds the card from the Intent saved in the ring's full-screen
 * PendingIntent. The tests assert what the card shows and that it closes by itself after a fixed
 * wait. They also check that declining from either the card or the notification cancels the ring,
 * closes the card and leaves a pending decline in Prefs for the page to take.
 */
package com.fenlara.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private Notification ring;

    @Before
    public void ringing() {
        // The name is stored in lowercase, while the card test below expects both the name as
        // given and a capital A.
        Prefs.setContacts(app, "{\"g1\":{\"name\":\"ada\"}}");
        // The push-path wake posts nothing without notification permission or with the app in
        // front (see PushServiceTest), so both are set before waking.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity.inForeground = false;
        Ring.wake(app, "call", "g1", false);
        // Kept for the tests, which read its full-screen intent and its Decline action from it.
        ring = shadowOf(manager).getNotification(Ring.RING_ID);
    }

    /**
     * Starts the card as the full-screen intent would: the PendingIntent's saved Intent goes to
     * the activity, and setup runs create, start and resume.
     */
    private IncomingCallActivity card() {
        return Robolectric.buildActivity(IncomingCallActivity.class,
                shadowOf(ring.fullScreenIntent).getSavedIntent()).setup().get();
    }

    /** The view showing this text, or null. */
    private static View find(View view, String text) {
        // Depth-first over the view tree, matching the exact displayed text; the first match in
        // child order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theRingsFullScreenIntentShowsTheCardThatClosesAfter45s() {
        IncomingCallActivity card = card();
        View root = card.getWindow().getDecorView();
        for (String shown : new String[] {"Incoming call", "A", "ada", "Decline", "Answer"}) {
            assertTrue(shown, find(root, shown) != null);
        }
        // The main looper runs on a fake clock: after 44 s the card is still open, and one more
        // second closes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
        assertFalse(card.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(card.isFinishing());
    }

    @Test
    public void declineOnTheCardStopsTheRingAndKeepsAPendingDecline() {
        IncomingCallActivity card = card();
        // Clicks the TextView found by its label, so the click listener has to sit on that view
        // itself.
        find(card.getWindow().getDecorView(), "Decline").performClick();
        assertTrue(card.isFinishing());
        assertNull(shadowOf(manager).getNotification(Ring.RING_ID));
        // Read once, because takePending clears what it hands out (SoftphoneNativeTest shows that
        // a second take is empty).
        assertEquals("decline", Prefs.takePending(app).getString("action"));
    }

    @Test
    public void declineOnTheNotificationStopsTheRingClosesTheCardAndKeepsAPendingDecline() throws Exception {
        IncomingCallActivity card = card();
        // Index 0 is Decline, and MainActivityTest reads Answer at index 1.
        Notification.Action decline = ring.actions[0];
        assertEquals("Decline", decline.title.toString());
        decline.actionIntent.send();
        // send() only queues the delivery, and idling the main looper runs it before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification(Ring.RING_ID));
        // Nothing touched the card directly, so the notification's decline has to reach the open
        // card as well.
        assertTrue(card.isFinishing());
        assertEquals("g1", Prefs.takePending(app).getString("g"));
    }
}
