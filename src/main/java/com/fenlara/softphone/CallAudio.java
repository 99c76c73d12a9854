package com.fenlara.softphone;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.os.Build;
import android.os.PowerManager;

import java.util.List;

/**
 * Audio routing for an active call: communication mode, the output device, STREAM_MUSIC and
 * STREAM_VOICE_CALL raised to max when not on speaker, and the proximity lock for a phone
 * held to the ear (never on speaker, never for video).
 */
final class CallAudio {
    private CallAudio() {}

    private static final int[] STREAMS = {
            AudioManager.STREAM_MUSIC,
            AudioManager.STREAM_VOICE_CALL,
    };
    /**
     * Indexed like STREAMS. -1 means no snapshot taken this call. If before is set but raisedTo is
     * -1, the stream was already at max and there is nothing to restore.
     */
    private static final int[] before = {-1, -1};
    private static final int[] raisedTo = {-1, -1};
    private static PowerManager.WakeLock ear;
    // Whether route() changed the audio state, so stop() knows there is something to undo.
    private static boolean started;

    /** Apply comms mode + routing + maxed loudness + proximity for this audio mode. */
    static synchronized void route(Context context, boolean speakerMode, boolean videoMode) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        if (am.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        // Set even if no device is picked below, because the mode may already have changed and
        // stop() must undo it.
        started = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            List<AudioDeviceInfo> devices = am.getAvailableCommunicationDevices();
            AudioDeviceInfo pick = null;
            if (speakerMode) {
                pick = find(devices, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
            } else {
                // Speaker off: prefer a wired headset, then USB, then Bluetooth, then the earpiece.
                int[] headset = {
                    AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                    AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_BLE_HEADSET,
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
                };
                // The first type in this order that is available wins. If none is, pick stays null
                // and routing is left as it is.
                for (int type : headset) { pick = find(devices, type); if (pick != null) break; }
            }
            AudioDeviceInfo current = am.getCommunicationDevice();
            // Devices are compared by id so repeated route() calls don't re-set the device already
            // in use.
            if (pick != null && (current == null || current.getId() != pick.getId())) {
                am.setCommunicationDevice(pick);
            }
        } else if (am.isSpeakerphoneOn() != speakerMode) {
            am.setSpeakerphoneOn(speakerMode);
        }
        if (speakerMode) {
            // On speaker, restore the volumes raised for the earpiece.
            putBack(am);
        } else {
            loudest(am);
        }
        // Proximity only for the phone held to the ear, never face-up on the table.
        nearEar(context, !speakerMode && !videoMode);
    }

    private static void loudest(AudioManager am) {
        for (int i = 0; i < STREAMS.length; i++) {
            // Snapshot once per call. A second earpiece route() would otherwise record the raised
            // volume as the one to restore.
            if (raisedTo[i] >= 0 || before[i] >= 0) continue; // already raised this call
            int max = am.getStreamMaxVolume(STREAMS[i]);
            before[i] = am.getStreamVolume(STREAMS[i]);
            // before stays set, so this stream is skipped until putBack() clears it.
            if (before[i] >= max) continue; // user already maxed it — not ours to restore
            try {
                am.setStreamVolume(STREAMS[i], max, 0);
                raisedTo[i] = max;
            } catch (SecurityException ignored) {
                // not allowed to change this stream; leave it as it is
            }
        }
    }

    // Restore the volumes loudest() raised, then forget the snapshot.
    private static void putBack(AudioManager am) {
        for (int i = 0; i < STREAMS.length; i++) {
            if (raisedTo[i] >= 0) {
                try {
                    // Only undo our raise if the user has not adjusted the stream since.
                    if (am.getStreamVolume(STREAMS[i]) == raisedTo[i]) {
                        am.setStreamVolume(STREAMS[i], before[i], 0);
                    }
                } catch (SecurityException ignored) {
                    // stream policy changed under us — leave it as the user left it
                }
            }
            // Both slots are cleared even for streams never raised, so the next switch to the
            // earpiece takes a fresh snapshot.
            before[i] = -1;
            raisedTo[i] = -1;
        }
    }

    /** The voice-call stream while a voice-communication playback is active, otherwise music. */
    static int playingStream(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (AudioPlaybackConfiguration cfg
                    : am.getActivePlaybackConfigurations()) {
                // The first voice-communication playback found decides. Below API 26 this always
                // answers STREAM_MUSIC.
                if (cfg.getAudioAttributes().getUsage()
                        == AudioAttributes.USAGE_VOICE_COMMUNICATION) {
                    return AudioManager.STREAM_VOICE_CALL;
                }
            }
        }
        return AudioManager.STREAM_MUSIC;
    }

    /** Release routing and loudness when the call ends. */
    static synchronized void stop(Context context) {
        // Runs before the started check, so the proximity lock is dropped even if route() never
        // ran or returned early.
        nearEar(context, false);
        if (!started) return;
        started = false;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.clearCommunicationDevice();
        } else {
            am.setSpeakerphoneOn(false);
        }
        am.setMode(AudioManager.MODE_NORMAL);
        // Volumes are restored last, after the device and mode are released.
        putBack(am);
    }

    private static AudioDeviceInfo find(List<AudioDeviceInfo> devices, int type) {
        for (AudioDeviceInfo d : devices) {
            if (d.getType() == type) return d;
        }
        return null;
    }

    private static void nearEar(Context context, boolean on) {
        if (on) {
            if (ear != null && ear.isHeld()) return; // re-entrant route() — timer keeps running
            PowerManager pm =
                    (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm == null || !pm.isWakeLockLevelSupported(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                return; // no proximity sensor
            }
            ear = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    "softphone:ear");
            // Not reference counted: one release() drops it however often acquire() ran.
            ear.setReferenceCounted(false);
            // 4 * 60 * 60 * 1000 = 14,400,000 ms. The lock lets go by itself after that even if
            // stop() is never reached.
            ear.acquire(4 * 60 * 60 * 1000L); // 4 h
        } else {
            if (ear != null) {
                // The release waits until nothing is near the sensor, so the screen does not turn
                // on against the ear.
                if (ear.isHeld()) ear.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
                ear = null;
            }
        }
    }
}
