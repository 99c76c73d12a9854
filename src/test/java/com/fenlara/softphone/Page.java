package com.fenlara.softphone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts MainActivity as the launcher or an intent does, and drives SoftphoneNative as the page
 * does: messages to the bridge's androidBridge handler, answers read from the WebView.
 */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private int ids;

    Page(Intent intent) {
        // The host's part: Robolectric's WebView has no provider package.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Calls a SoftphoneNative method; answers the last script the WebView was handed. */
    String call(String method, String options) {
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + ++ids + "\",\"pluginId\":\"SoftphoneNative\","
                + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        settle();
        return last();
    }

    /** Subscribes the page to an event; answers what marks the event's arrival in last(). */
    String listen(String event) {
        call("addListener", "{\"eventName\":\"" + event + "\"}");
        return "\"callbackId\":\"" + ids + "\"";
    }

    /** Waits for the plugins' thread, then runs what it posted to the main thread. */
    void settle() {
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(done::countDown);
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last script the WebView was handed, with JSON's escaped slashes read back. */
    String last() {
        return String.valueOf(shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript())
                .replace("\\/", "/");
    }

    /** The host's part: Robolectric's WebView has no service-worker controller. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
