package com.fenlara.softphone;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the pushes: a data message's "type" (call, msg or end) and "g" (the conversation tag)
 * go to Ring.wake, which rings or notifies only while the app is not in front.
 */
public class PushService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        Ring.wake(this, data.get("type"), data.get("g"), false);
    }
}
