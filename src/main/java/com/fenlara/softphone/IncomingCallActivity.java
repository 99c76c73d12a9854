/*
 * Builds the incoming-call card in code, with no layout file, and wires its two buttons into the
 * same ring and pending-action flow the notification uses. A static weak reference to the live
 * card lets closeIfShowing() close it from outside when the ring is cancelled. Decline stops the
 * ring and stores a pending "decline" for the page. Answer stops the ring and opens MainActivity
 * with its answer action, which records the pending "answer" itself. A main-thread timer finishes
 * the card after Ring.RING_MS, and onDestroy cancels that timer.
 */
package com.fenlara.softphone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * The full-screen incoming call card, shown over the lock screen: caller picture or initial,
 * name, and Decline / Answer buttons. It closes itself after 45 seconds.
 */
public class IncomingCallActivity extends Activity {
    /**
     * Weak so a finished card is not kept alive by this field; null when no card has registered.
     */
    private static WeakReference<IncomingCallActivity> showing =
            new WeakReference<>(null);

    /** Close the card if one is up (the ring was cancelled). */
    static void closeIfShowing() {
        IncomingCallActivity a = showing.get();
        // finish() must run on the UI thread, and callers may be on any thread.
        if (a != null) a.runOnUiThread(a::finish);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Show over the keyguard and turn the screen on.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Registered before the views are built, so a cancel arriving during setup still finds
        // this card.
        showing = new WeakReference<>(this);
        Intent intent = getIntent();
        String g = intent.getStringExtra("g");
        String callerName = intent.getStringExtra("name");
        if (callerName == null) callerName = "VCS Chat";
        // A null tag yields a null contact, and a null contact a null bitmap, so the initial is
        // shown instead.
        Bitmap bmp = Prefs.picture(Prefs.contact(this, g));
        // Pixels per dp, so sizes scale with the screen; at density 2.0 the 112 dp avatar is 224
        // px.
        float d = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.parseColor("#1f1f1f"));
        root.setPadding((int) (24 * d), (int) (96 * d), (int) (24 * d), (int) (48 * d));

        root.addView(text("Incoming call", 16, Color.parseColor("#c8c8c8"), false));

        int size = (int) (112 * d);
        View avatar;
        if (bmp != null) {
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(bmp);
            // Clips the bitmap to the oval background's outline, making the picture round.
            iv.setClipToOutline(true);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            iv.setBackground(circle);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar = iv;
        } else {
            // First letter upper-cased, for example "alice" gives "A"; an empty name shows "?".
            TextView initial = text(callerName.isEmpty() ? "?" : callerName.substring(0, 1)
                    .toUpperCase(), 44, Color.WHITE, true);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.parseColor("#3d3d3d"));
            initial.setBackground(circle);
            initial.setGravity(Gravity.CENTER);
            avatar = initial;
        }
        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(size, size);
        avatarLp.topMargin = (int) (32 * d);
        root.addView(avatar, avatarLp);

        TextView nameView = text(callerName, 28, Color.WHITE, true);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nameLp.topMargin = (int) (20 * d);
        root.addView(nameView, nameLp);

        // A zero-height view with weight 1 takes the leftover height, pushing the buttons to the
        // bottom.
        root.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        Button decline = button("Decline", "#3d3d3d");
        Button answer = button("Answer", "#1f4fa3");
        // Zero width with weight 1 splits the row evenly between the two buttons.
        LinearLayout.LayoutParams halfLp = new LinearLayout.LayoutParams(0, (int) (56 * d), 1f);
        halfLp.setMargins((int) (8 * d), 0, (int) (8 * d), 0);
        buttons.addView(decline, halfLp);
        // A separate copy of the same params, so each button has its own instance.
        buttons.addView(answer, new LinearLayout.LayoutParams(halfLp));
        root.addView(buttons, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);

        decline.setOnClickListener(v -> {
            Ring.stop(this);
            // Same effect as the notification's Decline button, so the page handles both alike.
            Prefs.setPending(this, "decline", g);
            finish();
        });
        answer.setOnClickListener(v -> {
            Ring.stop(this);
            // MainActivity records the pending answer and wakes the screen, so nothing is stored
            // here.
            startActivity(MainActivity.answerIntent(this, g));
            finish();
        });
        // Close the card on its own if nobody answers within 45 s.
        handler.postDelayed(this::finish, Ring.RING_MS);
    }

    private TextView text(String content, int sp, int color, boolean bold) {
        TextView v = new TextView(this);
        v.setText(content);
        // The single-argument setTextSize takes scaled pixels, so text follows the user's font
        // size.
        v.setTextSize(sp);
        v.setTextColor(color);
        v.setGravity(Gravity.CENTER);
        if (bold) v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }

    private Button button(String label, String colour) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(18);
        b.setTextColor(Color.WHITE);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor(colour));
        // Corner radius of 8 dp, converted to pixels with the display density.
        bg.setCornerRadius(getResources().getDisplayMetrics().density * 8);
        b.setBackground(bg);
        return b;
    }

    @Override
    protected void onDestroy() {
        // Drops the pending timeout so it does not call finish() on a destroyed card.
        handler.removeCallbacksAndMessages(null);
        // Cleared only if it still points here, so a newer card's registration survives an older
        // card's destroy.
        if (showing.get() == this) showing = new WeakReference<>(null);
        super.onDestroy();
    }
}
