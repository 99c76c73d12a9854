/*
 * Exercises SoftphoneNative's methods through a running Page and checks the system state each one
 * leaves: notifications, started and stopped services, audio mode, device and volumes, activity
 * results and permission requests. Every test begins with notification permission granted and
 * contact g1 handed over through setContacts, and ends with endCall. Robolectric only records
 * service starts, so runCallService builds and runs the next one from its recorded intent. The
 * screen-share tests chain the consent result, a service restart and the page's answer in that
 * order.
 */
package com.fenlara.softphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Person;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SoftphoneNativeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private Page page;

    @Before
    public void pageUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        page = new Page(MainActivityTest.launcher());
        // The contacts are set through the plugin, so the page and bridge must be up first.
        page.call("setContacts", "{\"contacts\":{\"g1\":{\"name\":\"Ada\"}}}");
    }

    @After
    public void callEnded() {
        // Runs after every test, including tests that never started a call, so endCall must cope
        // with no call audio and no running service.
        page.call("endCall", "{}");
    }

    /** Runs the CallService start that the last call asked for, as the system would. */
    private CallService runCallService() {
        // getNextStartedService pops the oldest start not yet read, so each use of this helper
        // consumes exactly one start.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1.
        return Robolectric.buildService(CallService.class, started).create().startCommand(0, 1).get();
    }

    private void assertStopped() {
        // Pops the next recorded stop in the same way and expects it to be the call service.
        assertEquals(CallService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private static String ongoingText(CallService service) {
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
    }

    /** Answers the consent dialog that shareScreen opened. */
    private void consent(int result, Intent data) {
        page.call("shareScreen", "{}");
        // shareScreen opened the capture-consent intent through startActivityForResult; receiving
        // the result lets the bridge route it to the plugin's consent callback with this code and
        // data.
        ShadowActivity.IntentForResult asked = shadowOf(page.activity).getNextStartedActivityForResult();
        shadowOf(page.activity).receiveResult(asked.intent, result, data);
    }

    private void communicationDevices(int... types) {
        AudioDeviceInfo[] devices = new AudioDeviceInfo[types.length];
        for (int i = 0; i < types.length; i++) {
            devices[i] = AudioDeviceInfoBuilder.newBuilder().setType(types[i]).build();
        }
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(devices));
        // Starting volumes of 3 for music and 2 for voice call let the route tests see whether
        // routing raised them and whether endCall put them back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
    }

    @Test
    public void contactsGiveTheRingTheCallersNameAndPicture() {
        Bitmap square = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 4 PNG encoded as a data URL, which is the picture form handed over in the
        // contacts map.
        square.compress(Bitmap.CompressFormat.PNG, 100, png);
        String picture = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        page.call("setContacts", "{\"contacts\":{\"g2\":{\"name\":\"Bo\",\"picture\":\"" + picture + "\"}}}");
        page.call("wake", "{\"type\":\"call\",\"g\":\"g2\"}");
        Notification ring = shadowOf(manager).getNotification(Ring.RING_ID);
        assertEquals("Bo", ring.extras.getString(Notification.EXTRA_TITLE));
        // The picture ends up as the icon of the caller Person that the CallStyle carries.
        assertNotNull(ring.extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person.class).getIcon());
    }

    @Test
    public void wakeRingsNotifiesAndEndsWhileTheAppIsInFront() {
        // The page is in front, yet a wake from the page (last argument true) still rings, unlike
        // the push path.
        assertTrue(MainActivity.inForeground);
        page.call("wake", "{\"type\":\"call\",\"g\":\"g1\"}");
        assertNotNull(shadowOf(manager).getNotification(Ring.RING_ID));
        page.call("wake", "{\"type\":\"msg\",\"g\":\"g1\"}");
        // Two notifications: the ring and the message, each posted under its own id.
        assertEquals(2, shadowOf(manager).size());
        assertTrue(page.call("wake", "{\"type\":\"end\",\"g\":\"g1\"}").contains("\"success\":true"));
        assertNull(shadowOf(manager).getNotification(Ring.RING_ID));
    }

    @Test
    public void aTagNotHandedOverRingsNothing() {
        // An unknown tag still resolves with success while posting nothing.
        assertTrue(page.call("wake", "{\"type\":\"call\",\"g\":\"g9\"}").contains("\"success\":true"));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    @Config(instrumentedPackages = "com.fenlara.softphone") // its clock, moved by the looper
    public void takePendingHandsADeclineOutOnceAndNotWhenStale() {
        // Sent straight to CallActionReceiver with the DECLINE action and tag g1, without any ring
        // posted first.
        Intent decline = new Intent(app, CallActionReceiver.class).setAction(CallActionReceiver.DECLINE)
                .putExtra("g", "g1");
        app.sendBroadcast(decline);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.call("takePending", "{}").contains("\"data\":{\"action\":\"decline\",\"g\":\"g1\"}"));
        // The first take clears the decline, so the second resolves with an empty object.
        assertTrue(page.call("takePending", "{}").contains("\"data\":{}"));
        app.sendBroadcast(decline);
        // On the fake clock, a decline left 61 s is no longer handed out, while one taken at once
        // is; without the instrumented clock, idleFor would not age it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(page.call("takePending", "{}").contains("\"data\":{}"));
    }

    @Test
    public void startCallKeepsTheCallServiceInFrontAndEndCallStopsIt() {
        page.call("startCall", "{\"name\":\"Ada\",\"video\":false}");
        // startCall only requests the service; running it must put it in the foreground under
        // Ring.CALL_ID on the ongoing channel.
        CallService service = runCallService();
        assertEquals(Ring.CALL_ID, shadowOf(service).getLastForegroundNotificationId());
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("Ada", ongoing.extras.getString(Notification.EXTRA_TITLE));
        // With video false and no sharing this is the plain call text; the screen-share test shows
        // it switching while sharing.
        assertEquals("VCS Chat call", ongoingText(service));
        assertEquals(Ring.ONGOING, ongoing.getChannelId());
        assertEquals("Hang Up", ongoing.actions[0].title.toString());
        // Ending here means the @After endCall runs with the service already stopped.
        page.call("endCall", "{}");
        assertStopped();
    }

    @Test
    public void hangUpOnTheNotificationTellsThePageAndStopsTheService() throws Exception {
        String hangup = page.listen("hangup");
        page.call("startCall", "{\"name\":\"Ada\"}");
        CallService service = runCallService();
        // The Hang Up action's delivery runs on the main looper; settle then waits for the bridge
        // thread and idles again before the script is read.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        page.settle();
        assertTrue(page.last().contains(hangup));
        assertStopped();
    }

    @Test
    public void routeOffSpeakerTakesTheEarpieceAtFullVolumeAndEndCallRestores() {
        // With only an earpiece available and speaker off, route selects it, switches to
        // communication mode and raises both music and voice call to their maximum.
        communicationDevices(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        page.call("route", "{\"speaker\":false}");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.getCommunicationDevice().getType());
        for (int stream : new int[] {AudioManager.STREAM_MUSIC, AudioManager.STREAM_VOICE_CALL}) {
            assertEquals(audio.getStreamMaxVolume(stream), audio.getStreamVolume(stream));
        }
        page.call("endCall", "{}");
        // endCall returns to normal mode, clears the device and restores the volumes of 3 and 2
        // that were set before routing.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNull(audio.getCommunicationDevice());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    @Test
    public void aHeadsetWinsOverTheEarpieceAndSpeakerKeepsAVolumeTheUserChanged() {
        communicationDevices(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_WIRED_HEADSET);
        page.call("route", "{\"speaker\":false}");
        // With an earpiece and a wired headset both available, the headset is chosen.
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, audio.getCommunicationDevice().getType());
        // The user's change to 1 survives the switch to speaker, and voice call stays at the 2 it
        // had before either route.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        page.call("route", "{\"speaker\":true}");
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    @Test
    public void volumeStepsThePlayingStreamAndReportsIt() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        String max = "\"max\":" + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // With nothing playing, the stream is music: from 3, step 1 gives 4, step -1 gives 3, and
        // no step only reads 3 with the stream's max.
        assertTrue(page.call("volume", "{\"step\":1}").contains("{\"level\":4," + max + "}"));
        assertTrue(page.call("volume", "{\"step\":-1}").contains("{\"level\":3," + max + "}"));
        assertTrue(page.call("volume", "{}").contains("{\"level\":3," + max + "}"));
        // Once voice-communication playback is active, the playing stream becomes voice call, so
        // step 1 takes it from 2 to 3.
        shadowOf(audio).setActivePlaybackConfigurationsFor(Collections.singletonList(
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build()));
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        assertTrue(page.call("volume", "{\"step\":1}").contains("\"level\":3"));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    @Test
    public void aRefusedScreenShareAnswersNotOk() {
        // A cancelled dialog with no data takes consent's refusal branch and answers ok false
        // without touching the service.
        consent(Activity.RESULT_CANCELED, null);
        page.settle();
        assertTrue(page.last().contains("\"data\":{\"ok\":false}"));
    }

    @Test
    public void aGrantedScreenShareRestartsTheServiceWithSharingOn() {
        page.call("startCall", "{\"name\":\"Ada\"}");
        runCallService();
        // A granted consent restarts the call service with sharing on, seen as its ongoing text
        // changing to the sharing line.
        consent(Activity.RESULT_OK, new Intent());
        assertEquals("Sharing your screen", ongoingText(runCallService()));
        // Robolectric's host hands out no projection: the capture can't start, so the call is
        // answered not ok and the service restarts without sharing.
        page.settle();
        // The capture then fails, shareScreen resolves with ok false, and a further service start
        // brings back the plain call text.
        assertTrue(page.last().contains("\"methodName\":\"shareScreen\",\"success\":true,\"data\":{\"ok\":false}"));
        assertEquals("VCS Chat call", ongoingText(runCallService()));
    }

    @Test
    public void aRefusedProjectionTypeDropsSharingAndTellsThePage() {
        String stopped = page.listen("screenStopped");
        consent(Activity.RESULT_OK, new Intent());
        // Built by hand rather than through runCallService, so the throwing startForeground can be
        // set before onStartCommand runs.
        ServiceController<CallService> controller = Robolectric.buildService(CallService.class,
                shadowOf(app).getNextStartedService()).create();
        shadowOf(controller.get()).setThrowInStartForeground(new IllegalStateException("type refused"));
        controller.startCommand(0, 1);
        page.settle();
        // When startForeground throws, the service stops itself and the page receives
        // screenStopped.
        assertTrue(page.last().contains(stopped));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void requestPermissionsAsksForNotifications() {
        // requestPermissions comes from Capacitor's Plugin base and maps the plugin's
        // notifications alias to POST_NOTIFICATIONS.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        page.call("requestPermissions", "{\"permissions\":[\"notifications\"]}");
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                request.requestedPermissions);
        // The grant is set on the app and also passed in the result array before the call resolves
        // with the alias granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        page.settle();
        assertTrue(page.last().contains("\"data\":{\"notifications\":\"granted\"}"));
    }
}
