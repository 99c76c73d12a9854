package com.fenlara.softphone;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

public class MainActivity extends BridgeActivity {
    static final String ANSWER = "com.fenlara.softphone.ANSWER";

    // Whether this activity is currently resumed.
    static volatile boolean inForeground = false;

    // The last app link opened in the app, kept for the page and also sent live as a "link" event.
    static volatile String pendingLink;

    /** Opens the app with the answer action for the given conversation tag. */
    static Intent answerIntent(Context c, String tag) {
        return new Intent(c, MainActivity.class).setAction(ANSWER)
                .putExtra("g", tag)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the bridge knows the plugin when it starts.
        registerPlugin(SoftphoneNative.class);
        super.onCreate(savedInstanceState);
        take(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        take(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        inForeground = true;
    }

    @Override
    public void onPause() {
        inForeground = false;
        super.onPause();
    }

    // Handles app links and the answer action from the incoming call.
    private void take(Intent intent) {
        if (intent == null) return;
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            Uri data = intent.getData();
            // softphone: URIs carry the target in the "link" query parameter. Any other URI is
            // used whole. softphone:?link=… is opaque, so its query is read as a hierarchical URI's.
            String link = "softphone".equals(data.getScheme()) ? Uri.parse("softphone://"
                    + data.getEncodedSchemeSpecificPart()).getQueryParameter("link") : data.toString();
            // Only https links with one of these markers are forwarded. Others are dropped, but
            // the data is still cleared.
            if (link != null && link.startsWith("https://") && (link.contains("#add=") || link.contains("/i/")
                    // Shared /agent#t= and /link# links are forwarded like #add= links.
                    || link.contains("/agent#t=") || link.contains("/link#"))) {
                // Stored as well as emitted, because the page may not be listening yet.
                pendingLink = link;
                JSObject payload = new JSObject();
                payload.put("link", link);
                SoftphoneNative.emit("link", payload);
            }
            intent.setData(null); // never deliver the same link twice
        } else if (ANSWER.equals(intent.getAction())) {
            // Answer tapped: stop ringing, record it for the page and show over the lock screen.
            Ring.stop(this);
            Prefs.setPending(this, "answer", intent.getStringExtra("g"));
            // Below API 27 nothing is set here for the lock screen.
            if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            }
            SoftphoneNative.emit("launch", new JSObject());
            // Cleared so the same intent, if handled again through getIntent(), does not answer
            // twice.
            intent.setAction(null); // never handle the same answer twice
        }
    }
}
