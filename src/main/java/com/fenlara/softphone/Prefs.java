package com.fenlara.softphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.getcapacitor.JSObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One private SharedPreferences file for the contacts and the pending call actions.
 */
final class Prefs {
    private Prefs() {}

    private static SharedPreferences of(Context c) {
        return c.getSharedPreferences("softphone", Context.MODE_PRIVATE);
    }

    static void setContacts(Context c, String json) {
        of(c).edit().putString("contacts", json).apply();
    }

    /** The contact record for a conversation tag, or null. */
    static JSONObject contact(Context c, String g) {
        if (g == null) return null;
        try {
            // The whole contacts JSON is parsed on every lookup. Missing or malformed JSON yields
            // null.
            JSONObject all = new JSONObject(of(c).getString("contacts", "{}"));
            return all.optJSONObject(g);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The picture as a bitmap, or null (no picture, or not a data URL). */
    static Bitmap picture(JSONObject contact) {
        String pic = contact == null ? "" : contact.optString("picture", "");
        // The base64 payload starts after the first comma. For example,
        // "data:image/png;base64,AAAA" decodes "AAAA".
        int comma = pic.indexOf(',');
        if (!pic.startsWith("data:image/") || comma < 0) return null;
        try {
            byte[] bytes = Base64.decode(pic.substring(comma + 1), Base64.DEFAULT);
            // decodeByteArray gives null for bytes it cannot decode.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Record an action button the user tapped before any call screen existed to catch it. */
    static void setPending(Context c, String action, String g) {
        // Only one pending slot exists: a later action overwrites an earlier one.
        of(c).edit()
                .putString("pending", action)
                .putString("pendingTag", g == null ? "" : g)
                .putLong("pendingAt", System.currentTimeMillis())
                .apply();
    }

    /** The pending action, if recent enough to still mean something; then cleared. */
    static JSObject takePending(Context c) {
        SharedPreferences p = of(c);
        JSObject out = new JSObject();
        String action = p.getString("pending", null);
        if (action != null
                && System.currentTimeMillis() - p.getLong("pendingAt", 0) < 60_000L) {
            out.put("action", action);
            out.put("g", p.getString("pendingTag", ""));
        }
        // Cleared even when stale or absent, so an action is handed out at most once.
        p.edit().remove("pending").remove("pendingTag").remove("pendingAt").apply();
        return out;
    }
}
