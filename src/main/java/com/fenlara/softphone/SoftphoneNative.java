package com.fenlara.softphone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * The page's way to the native side: contacts, pending call actions, app links, the ring, the call
 * service, call audio and screen sharing; and the events the page listens to.
 */
@CapacitorPlugin(name = "SoftphoneNative", permissions = @Permission(alias = "notifications",
        strings = Manifest.permission.POST_NOTIFICATIONS))
public class SoftphoneNative extends Plugin {
    // The instance that the running bridge loaded, or null while no bridge is up.
    private static volatile SoftphoneNative live;

    /** Hands an event to the page's listeners, from any thread. Nothing is kept for later. */
    static void emit(String event, JSObject data) {
        SoftphoneNative plugin = live;
        if (plugin != null) plugin.notifyListeners(event, data);
    }

    @Override
    public void load() {
        live = this;
    }

    @Override
    protected void handleOnDestroy() {
        if (live == this) live = null;
    }

    @PluginMethod
    public void setContacts(PluginCall call) {
        Prefs.setContacts(getContext(), call.getObject("contacts", new JSObject()).toString());
        call.resolve();
    }

    @PluginMethod
    public void takePending(PluginCall call) {
        call.resolve(Prefs.takePending(getContext()));
    }

    @PluginMethod
    public void takeLink(PluginCall call) {
        JSObject out = new JSObject();
        String link = MainActivity.pendingLink;
        MainActivity.pendingLink = null;
        if (link != null) out.put("link", link);
        call.resolve(out);
    }

    @PluginMethod
    public void wake(PluginCall call) {
        Ring.wake(getContext(), call.getString("type"), call.getString("g"), true);
        call.resolve();
    }

    @PluginMethod
    public void startCall(PluginCall call) {
        CallService.start(getContext(), call.getString("name"), call.getBoolean("video", false));
        call.resolve();
    }

    @PluginMethod
    public void route(PluginCall call) {
        CallAudio.route(getContext(), call.getBoolean("speaker", false), call.getBoolean("video", false));
        call.resolve();
    }

    @PluginMethod
    public void endCall(PluginCall call) {
        CallAudio.stop(getContext());
        CallService.stop(getContext());
        call.resolve();
    }

    // step 1 is louder, -1 softer, none or 0 only reads the level.
    @PluginMethod
    public void volume(PluginCall call) {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        int stream = CallAudio.playingStream(getContext());
        int step = call.getInt("step", 0);
        if (step != 0) {
            am.adjustStreamVolume(stream, step > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
        }
        JSObject out = new JSObject();
        out.put("level", am.getStreamVolume(stream));
        out.put("max", am.getStreamMaxVolume(stream));
        call.resolve(out);
    }

    @PluginMethod
    public void shareScreen(PluginCall call) {
        MediaProjectionManager manager = (MediaProjectionManager)
                getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(call, manager.createScreenCaptureIntent(), "consent");
    }

    // The consent dialog's answer. ScreenShare answers a granted call once capture has started.
    @ActivityCallback
    private void consent(PluginCall call, ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            ScreenShare.answer(call, false);
            return;
        }
        ScreenShare.consented(result.getResultCode(), result.getData(), call);
        CallService.setSharing(getContext(), true);
    }

    @PluginMethod
    public void stopShare(PluginCall call) {
        ScreenShare.stop();
        CallService.setSharing(getContext(), false);
        call.resolve();
    }
}
