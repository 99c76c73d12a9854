package com.fenlara.softphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.JSObject;

/**
 * Handles the call notification buttons: DECLINE stops the ring and records a pending
 * decline for the page; HANG_UP tells the page to end the call and stops the call service.
 */
public class CallActionReceiver extends BroadcastReceiver {
    static final String DECLINE = "com.fenlara.softphone.DECLINE";
    static final String HANG_UP = "com.fenlara.softphone.HANG_UP";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DECLINE.equals(intent.getAction())) {
            Ring.stop(context);
            // The tag comes from the "g" extra and a missing one is stored as an empty tag. The
            // page only gets the decline if it reads it within 60 s.
            Prefs.setPending(context, "decline", intent.getStringExtra("g"));
        } else if (HANG_UP.equals(intent.getAction())) {
            // Hang up without opening the app: tell the page to end the call,
            // then tear down the mic/camera service.
            SoftphoneNative.emit("hangup", new JSObject());
            // Stopping the service also clears the sharing flag and ends screen sharing.
            CallService.stop(context);
        }
    }
}
