package com.fenlara.softphone;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;

/**
 * The foreground service that keeps the microphone (and the camera for video calls) running
 * during a call and holds the ongoing-call notification.
 *
 * Screen sharing rides the same service: while sharing with consent, the media-projection
 * type is declared as well. If the start with that type is refused, sharing is dropped, the
 * page is told, and the service restarts without it so the call survives.
 */
public class CallService extends Service {

    /**
     * Kept so setSharing() can restart the service with the same caller name and video flag.
     */
    private static volatile String lastName = "VCS Chat";
    private static volatile boolean lastVideo = false;
    private static volatile boolean sharing = false;

    /** Add or drop the projection type by restarting the foreground service. */
    static void setSharing(Context context, boolean on) {
        sharing = on;
        start(context, lastName, lastVideo);
    }

    static void start(Context context, String name, boolean video) {
        lastName = name == null ? "VCS Chat" : name;
        lastVideo = video;
        try {
            Intent intent = new Intent(context, CallService.class)
                    .putExtra("name", name)
                    .putExtra("video", video);
            // If the service is already running, this delivers a fresh onStartCommand, which calls
            // startForeground again with the new type set.
            ContextCompat.startForegroundService(context, intent);
        } catch (RuntimeException ignored) {
            // the OS may refuse a foreground service start from the background
        }
    }

    static void stop(Context context) {
        sharing = false; // a later start must not resurrect a projection with no consent
        ScreenShare.stop();
        context.stopService(new Intent(context, CallService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String name = intent == null ? "VCS Chat" : intent.getStringExtra("name");
        // Video needs both the extra and the camera permission, so the camera type is only
        // declared when the permission is held.
        boolean video = intent != null && intent.getBooleanExtra("video", false)
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        String display = name == null ? "VCS Chat" : name;

        Ring.channels(this);

        PendingIntent open = PendingIntent.getActivity(this, 5,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                Ring.flags());
        PendingIntent hangup = PendingIntent.getBroadcast(this, 6,
                new Intent(this, CallActionReceiver.class).setAction(CallActionReceiver.HANG_UP),
                Ring.flags());
        Notification n = new NotificationCompat.Builder(this, Ring.ONGOING)
                .setSmallIcon(R.drawable.ic_stat_phone)
                .setContentTitle(display)
                .setContentText(sharing ? "Sharing your screen"
                        : video ? "VCS Chat video call" : "VCS Chat call")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setContentIntent(open)
                .setStyle(NotificationCompat.CallStyle
                        .forOngoingCall(Ring.person(display, null), hangup))
                .build();

        // Projection is declared only while sharing is requested and either consent is held or a
        // projection is already running.
        boolean granted = sharing && (ScreenShare.hasConsent() || ScreenShare.running());
        int type = 0;
        // From API 30 the microphone and camera types are declared. On API 29 only the projection
        // type is.
        if (Build.VERSION.SDK_INT >= 30) {
            type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    | (video ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0)
                    | (granted ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : 0);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            type = granted ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : 0;
        }
        try {
            // Every start uses Ring.CALL_ID, so restarts replace the same ongoing-call
            // notification.
            ServiceCompat.startForeground(this, Ring.CALL_ID, n, type);
        } catch (RuntimeException e) {
            // A declared type was refused: drop screen sharing and retry without the
            // projection type so the call keeps going; otherwise give up.
            if (granted) {
                sharing = false;
                ScreenShare.stop();
                SoftphoneNative.emit("screenStopped", new JSObject());
                try {
                    // The retry keeps the microphone and camera types and drops only projection.
                    ServiceCompat.startForeground(this, Ring.CALL_ID, n,
                            type & ~ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
                } catch (RuntimeException e2) {
                    stopSelf();
                }
            } else {
                stopSelf();
            }
            // Not sticky: the service is not recreated after the process is killed.
            return START_NOT_STICKY;
        }
        // Consent already held: start the projection now.
        if (granted && ScreenShare.hasConsent()) ScreenShare.begin(this);
        return START_NOT_STICKY;
    }
}
