package com.fenlara.softphone;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import org.json.JSONObject;

// Incoming call + new-message notifications.
//
// The incoming call uses NotificationCompat.CallStyle: a full-screen
// intent that launches IncomingCallActivity, the default ringtone, a
// repeating vibration, and native Answer / Decline actions. The ring
// times out after RING_MS if it isn't answered.
final class Ring {
    // Fixed notification ids so an update replaces rather than stacks.
    static final int RING_ID = 41;
    static final int CALL_ID = 42;

    // Channels. CALLS uses IMPORTANCE_HIGH with the default ringtone and
    // a vibration pattern so the device actively rings.
    static final String CALLS = "calls";
    static final String MESSAGES = "messages";
    static final String ONGOING = "ongoing";

    // Give up ringing after 45s if it was never answered.
    static final long RING_MS = 45000L;

    // Vibration pattern: 0 delay, then alternate on/off.
    private static final long[] BUZZ = {0L, 800L, 600L, 800L, 600L};

    private Ring() {}

    // (Re)create the notification channels. Settings are final once a
    // channel exists; createNotificationChannel on an existing channel
    // keeps the user's per-channel overrides.
    static void channels(Context ctx) {
        // Channels exist only from API 26. Below that, the builder's own sound, vibration and
        // priority are what make the device ring.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);

        NotificationChannel c = new NotificationChannel(
            CALLS, "Calls", NotificationManager.IMPORTANCE_HIGH);
        c.setDescription("Someone is calling you");
        c.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        c.enableVibration(true);
        c.setVibrationPattern(BUZZ);
        // Public visibility lets the caller's name show on the lock screen.
        c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationChannel m = new NotificationChannel(
            MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH);
        m.setDescription("New messages");

        // Low-importance channel for the "call in progress" state shown
        // while we're actively on a call. No sound/vibration — this is a
        // quiet status line, distinct from the ringing CALLS notification.
        NotificationChannel o = new NotificationChannel(
            ONGOING, "Call in progress", NotificationManager.IMPORTANCE_LOW);
        o.setDescription("Shown while you're on a call");

        nm.createNotificationChannel(c);
        nm.createNotificationChannel(m);
        nm.createNotificationChannel(o);
    }

    // POST_NOTIFICATIONS is a runtime permission on 13+. Without it the
    // manager silently drops notifications.
    static boolean allowed(Context ctx) {
        return Build.VERSION.SDK_INT < 33
            || ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    // CallStyle wants the caller as a Person. Attach the contact avatar
    // when we have one so the system UI shows a photo, not a generic icon.
    static Person person(String name, Bitmap picture) {
        Person.Builder b = new Person.Builder().setName(name).setImportant(true);
        if (picture != null) b.setIcon(IconCompat.createWithBitmap(picture));
        return b.build();
    }

    /**
     * FLAG_UPDATE_CURRENT lets a later call with the same request code replace the earlier extras,
     * such as "g". FLAG_IMMUTABLE is required on API 31+.
     */
    static int flags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    // ── First-ring wake ──────────────────────────────────────────
    // Full-screen call notification via CallStyle. Times out after
    // RING_MS so it stops ringing if unanswered.
    static void incoming(Context ctx, String group, String name, Bitmap picture) {
        if (!allowed(ctx)) return;
        // Create the channels before notifying, since on API 26+ a post to a missing channel is
        // dropped.
        channels(ctx);

        // Full-screen heads-up → IncomingCallActivity.
        Intent incoming = new Intent(ctx, IncomingCallActivity.class)
            .putExtra("g", group)
            .putExtra("name", name)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // Request codes 1 to 4 are distinct, so these PendingIntents never overwrite one another.
        PendingIntent pFull = PendingIntent.getActivity(ctx, 1, incoming, flags());

        // Answer → MainActivity.answerIntent. Decline → broadcast.
        PendingIntent pAnswer = PendingIntent.getActivity(ctx, 2,
            MainActivity.answerIntent(ctx, group), flags());
        PendingIntent pDecline = PendingIntent.getBroadcast(ctx, 3,
            new Intent(ctx, CallActionReceiver.class)
                .setAction(CallActionReceiver.DECLINE).putExtra("g", group),
            flags());

        // Sound + vibration are also set on the notification itself, not
        // only on the channel.
        Notification n = new NotificationCompat.Builder(ctx, CALLS)
            .setSmallIcon(R.drawable.ic_stat_phone)
            .setContentTitle(name)
            .setContentText("Incoming call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setFullScreenIntent(pFull, true)
            .setContentIntent(pFull)
            .setTimeoutAfter(RING_MS)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            .setVibrate(BUZZ)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(person(name, picture),
                pDecline, pAnswer))
            .build();
        // Insistent makes the sound repeat until the notification is cancelled by stop(), by the
        // user, or by the RING_MS timeout.
        n.flags |= Notification.FLAG_INSISTENT;

        // The permission can be revoked between allowed() and notify(). The exception is swallowed
        // so a push never crashes the process.
        try {
            NotificationManagerCompat.from(ctx).notify(RING_ID, n);
        } catch (SecurityException ignored) { /* permission denied */ }
    }

    /**
     * Cancels by the fixed RING_ID, so it ends whichever call is ringing.
     */
    static void stop(Context ctx) {
        NotificationManagerCompat.from(ctx).cancel(RING_ID);
        // Tear down IncomingCallActivity if it is showing.
        IncomingCallActivity.closeIfShowing();
    }

    // Heads-up for a new message. The notification id is derived from
    // the group's hash so repeated messages from the same contact
    // replace the previous one instead of stacking.
    static void message(Context ctx, String group, String name) {
        if (!allowed(ctx)) return;
        channels(ctx);
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking another. The intent
        // carries no group.
        Intent open = new Intent(ctx, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification n = new NotificationCompat.Builder(ctx, MESSAGES)
            .setSmallIcon(R.drawable.ic_stat_phone)
            .setContentTitle(name)
            .setContentText("New message")
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(ctx, 4, open, flags()))
            .build();
        try {
            // Ids fall in 100..1099, clear of RING_ID and CALL_ID. For example, a hash of -123456
            // gives a remainder of -456, so the id is 556. Groups with equal remainders share an
            // id and replace each other.
            NotificationManagerCompat.from(ctx).notify(
                100 + Math.abs(group.hashCode() % 1000), n);
        } catch (SecurityException ignored) { /* permission denied */ }
    }

    // ── Wake ─────────────────────────────────────────────────────
    // The single place that turns a pushed event into a ring/notify.
    //   evenIfOpen=false → only fires while the app is not in the foreground.
    //   evenIfOpen=true  → fires regardless of visibility.
    // type "end" cancels the ring instead.
    static void wake(Context ctx, String type, String group, boolean evenIfOpen) {
        // An "end" needs no contact, so it stops the ring even for a group that has none.
        if ("end".equals(type)) {
            stop(ctx);
            return;
        }
        JSONObject c = Prefs.contact(ctx, group);
        // Unknown contact: nothing to show.
        if (c == null) return;
        String name = c.optString("name", "VCS Chat");
        // Types other than "call", "msg" and "end" are ignored.
        if ("call".equals(type)) {
            if (evenIfOpen || !MainActivity.inForeground) {
                incoming(ctx, group, name, Prefs.picture(c));
            }
        } else if ("msg".equals(type)) {
            if (evenIfOpen || !MainActivity.inForeground) {
                message(ctx, group, name);
            }
        }
    }
}
