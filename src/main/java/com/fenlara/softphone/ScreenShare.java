/*
 * Captures the screen through a MediaProjection into a virtual display backed by an ImageReader,
 * then JPEG-encodes the frames on a dedicated handler thread and emits them as base64
 * "screenFrame" events. consented stores the consent result and the pending plugin call. begin,
 * run from a Service, uses that consent once to build the projection, thread, display and reader,
 * then resolves the call with ok true or false. onImage throttles frames to EVERY_MS, again
 * resends the last JPEG while no new frames arrive, and resize rebuilds the reader when a
 * configuration change alters the measured size. Consent, start, stop and resize share the static
 * state under the class monitor.
 */
package com.fenlara.softphone;

import android.app.Service;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

// Screen capture via MediaProjection. Frames are JPEG-encoded and emitted
// to the web layer as base64 "screenFrame" events.
final class ScreenShare {
    // Frame pacing and capture size limits.
    private static final long EVERY_MS = 125;     // settled rate ≈ ≤8 fps
    /**
     * Both sides are scaled by one factor so the longer one fits; a 1080x2400 screen gives scale
     * 1280/2400 and a 576x1280 capture.
     */
    private static final int MAX_SIDE = 1280;

    /**
     * The plugin call awaiting a start result; consented, begin or stop resolve it through answer
     * and then clear or replace it.
     */
    private static PluginCall waiting;
    /**
     * Single-use consent data and its result code; begin nulls consent before creating the
     * projection, so a failed setup still consumes it.
     */
    private static Intent consent;
    private static int resultCode;
    private static MediaProjection projection;
    private static VirtualDisplay display;
    private static ImageReader reader;
    private static HandlerThread thread;
    private static Handler handler;
    /**
     * Uptime in milliseconds of the last emitted frame, read and written by both onImage and again
     * for pacing.
     */
    private static long last;
    /**
     * Capture size and density computed by measure and read by newReader, createVirtualDisplay and
     * again.
     */
    private static int width;
    private static int height;
    private static int dpi;

    private ScreenShare() {}

    // State is guarded by the class monitor so consent, start and stop
    // never interleave.
    static synchronized boolean running() { return projection != null; }

    // ── Consent + startup ──────────────────────────────────────────────
    // Stores the consent result; begin() later starts capture from the
    // service.
    static synchronized void consented(int code, Intent data, PluginCall call) {
        resultCode = code; consent = data;
        // A newer request resolves an older unanswered one as failed.
        if (waiting != null && waiting != call) answer(waiting, false);
        waiting = call;
    }

    static synchronized boolean hasConsent() { return consent != null; }

    static synchronized void begin(Service service) {
        // Without stored consent there is nothing to start, and waiting is left unresolved for a
        // later begin or stop.
        if (consent == null) return;
        Intent data = consent;
        consent = null;
        // Releases any earlier session first, so calling begin twice never leaves two projections
        // or threads alive.
        stopCapture();
        try {
            MediaProjectionManager manager = (MediaProjectionManager)
                service.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            projection = manager.getMediaProjection(resultCode, data);
            if (projection == null) throw new IllegalStateException("no projection");
            // Kept so the stop callback can tell whether the projection it belongs to is still the
            // current one.
            final MediaProjection own = projection;
            host = service;
            thread = new HandlerThread("vcs-screen");
            thread.start();
            handler = new Handler(thread.getLooper());
            projection.registerCallback(new MediaProjection.Callback() {
                @Override public void onStop() {
                    boolean was;
                    // The system or user stopped the projection.
                    synchronized (ScreenShare.class) {
                        // stopCapture() nulls projection before calling stop(), so a stop we
                        // initiated sees null here, and a late stop of an earlier session sees the
                        // newer projection. Only a system or user stop of this session's
                        // projection reports "screenStopped".
                        was = projection == own;
                        if (was) { projection = null; stopCapture(); }
                    }
                    if (was) {
                        CallService.setSharing(service, false);
                        SoftphoneNative.emit("screenStopped", new JSObject());
                    }
                }
            }, handler);
            // measure must run before newReader and createVirtualDisplay, which both read width
            // and height; newReader also needs handler to exist already.
            measure(service); reader = newReader();
            display = projection.createVirtualDisplay("VCS Chat screen",
                width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                reader.getSurface(), null, handler);
            // A configuration change such as rotation posts resize to the capture thread; copying
            // handler into a local avoids a null if stopCapture clears it meanwhile.
            turned = new ComponentCallbacks() {
                @Override public void onConfigurationChanged(Configuration configuration) {
                    Handler r = handler;
                    if (r != null) r.post(ScreenShare::resize);
                }
                @Override public void onLowMemory() {}
            };
            service.registerComponentCallbacks(turned);
            // Periodic resend of the last frame, on the capture thread.
            handler.postDelayed(ScreenShare::again, AGAIN_MS);
            answer(waiting, true);
        } catch (RuntimeException ignored) {
            // Any RuntimeException, including the null-projection case, rolls back partial setup
            // and the call is answered with ok false.
            stopCapture();
            // Capture could not be set up: clear the sharing state.
            CallService.setSharing(service, false);
            answer(waiting, false);
        }
        waiting = null;
    }

    // Drops any pending consent and ends capture.
    static synchronized void stop() {
        consent = null;
        if (waiting != null) { answer(waiting, false); waiting = null; }
        stopCapture();
    }

    /**
     * Callers hold the class monitor. The display is released before its reader's surface is
     * closed, and projection is nulled before stop() so the onStop callback sees a self-initiated
     * stop.
     */
    private static void stopCapture() {
        if (turned != null && host != null) {
            try { host.unregisterComponentCallbacks(turned); } catch (RuntimeException ignored) {}
        }
        turned = null;
        host = null;
        if (display != null) { display.release(); display = null; }
        if (reader != null) { reader.close(); reader = null; }
        MediaProjection stale = projection; projection = null;
        if (stale != null) {
            try { stale.stop(); } catch (RuntimeException ignored) {}
        }
        if (thread != null) { thread.quitSafely(); thread = null; }
        handler = null;
        // Cleared so a later session never resends a frame from this one.
        lastJpg = null;
    }

    static void answer(PluginCall call, boolean ok) {
        // A missing call is a no-op, so callers may pass waiting even when it is null.
        if (call == null) return;
        JSObject value = new JSObject();
        value.put("ok", ok); call.resolve(value);
    }

    // ── Capture geometry ───────────────────────────────────────────────
    private static void measure(Context context) {
        WindowManager manager = (WindowManager)
            context.getSystemService(Context.WINDOW_SERVICE);
        int rawWidth, rawHeight;
        if (Build.VERSION.SDK_INT >= 30) {
            Rect bounds = manager.getMaximumWindowMetrics().getBounds();
            rawWidth = bounds.width(); rawHeight = bounds.height();
        } else {
            Point point = new Point();
            manager.getDefaultDisplay().getRealSize(point);
            rawWidth = point.x; rawHeight = point.y;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Capped at 1, so screens whose longer side is already within MAX_SIDE keep their real
        // size.
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(rawWidth, rawHeight));
        // Scale so the longer side is at most MAX_SIDE; keep dimensions even.
        width = Math.max(2, Math.round(rawWidth * scale) & ~1);
        height = Math.max(2, Math.round(rawHeight * scale) & ~1);
        // Density shrinks by the same factor, e.g. 480 dpi times 0.5333 gives 256, with a floor of
        // 1.
        dpi = Math.max(1, Math.round(metrics.densityDpi * scale));
    }

    private static ImageReader newReader() {
        // RGBA_8888 matches the ARGB_8888 bitmap that jpeg copies into; only two images can be
        // held at once.
        ImageReader next = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        next.setOnImageAvailableListener(ScreenShare::onImage, handler);
        return next;
    }

    /**
     * Runs on the capture thread; it returns early if capture has stopped or the size is
     * unchanged.
     */
    private static synchronized void resize() {
        if (display == null || host == null) return;
        int oldWidth = width, oldHeight = height;
        measure(host);
        if (oldWidth == width && oldHeight == height) return;
        ImageReader oldReader = reader;
        // The new surface is attached before the old reader closes, so the display never writes to
        // a closed surface.
        reader = newReader();
        display.resize(width, height, dpi);
        display.setSurface(reader.getSurface());
        if (oldReader != null) oldReader.close();
    }

    // ── Frame encoding ────────────────────────────────────────────────

    private static void onImage(ImageReader r) {
        Image img = null;
        try {
            // Older queued frames are dropped; the finally block closes every acquired image,
            // which matters with a pool of only two.
            img = r.acquireLatestImage();
            if (img == null) return;
            long t = SystemClock.uptimeMillis();
            // With EVERY_MS at 125 and last at 900, a frame at 1000 is dropped and one at 1025 is
            // sent.
            if (t - last < EVERY_MS) return; last = t;
            String jpg = jpeg(img);
            if (jpg != null) send(jpg, img.getWidth(), img.getHeight());
        } catch (RuntimeException ignored) {
        } finally { if (img != null) img.close(); }
    }

    // Resend the latest frame about once a second while the screen is static.
    private static String lastJpg;
    /**
     * Reschedules itself every AGAIN_MS until stopCapture nulls handler, resending only when no
     * frame went out in the last second.
     */
    private static void again() {
        Handler r = handler;
        if (r == null) return;
        // With last at 5000, the tick at 6000 resends and sets last to 6000.
        if (lastJpg != null && SystemClock.uptimeMillis() - last >= AGAIN_MS) {
            last = SystemClock.uptimeMillis();
            send(lastJpg, width, height);
        }
        r.postDelayed(ScreenShare::again, AGAIN_MS);
    }

    private static void send(String jpg, int w, int h) {
        // Recorded so again can resend it during a static screen.
        lastJpg = jpg;
        JSObject event = new JSObject();
        event.put("jpg", jpg); event.put("w", w); event.put("h", h);
        SoftphoneNative.emit("screenFrame", event);
    }

    private static String jpeg(Image img) {
        Image.Plane plane = img.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int pixel = plane.getPixelStride(), row = plane.getRowStride();
        int w = img.getWidth(), h = img.getHeight();
        // rowStride divided by pixelStride is the padded row width in pixels, so the raw buffer
        // copies in without reshaping.
        Bitmap wide = Bitmap.createBitmap(row / pixel, h, Bitmap.Config.ARGB_8888);
        wide.copyPixelsFromBuffer(buffer);
        // Strip row padding.
        Bitmap cut = wide.getWidth() == w ? wide :
            Bitmap.createBitmap(wide, 0, 0, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
        // Quality 70; the uncropped bitmap is always recycled, and the crop only when it is a
        // separate bitmap.
        cut.compress(Bitmap.CompressFormat.JPEG, 70, out);
        if (cut != wide) cut.recycle();
        wide.recycle();
        // NO_WRAP keeps the base64 on one line for the event payload.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static final long AGAIN_MS = 1000;
    /**
     * Set by begin and cleared by stopCapture; host is the Service that resize measures against.
     */
    private static ComponentCallbacks turned;
    private static Service host;
}
