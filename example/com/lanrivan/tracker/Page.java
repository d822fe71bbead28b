/*
 * Drives the app from the page's side in Robolectric tests. start installs a WebView package that
 * has a version, builds MainActivity and takes the handler the bridge registered as androidBridge.
 * call posts a JSON plugin message to that handler, waits for the plugin thread, then relies on
 * pump. pump idles the main looper and parses every recorded fromNative script into received.
 * RecordingWebView fills the static SCRIPTS list that pump drains, so each pump collects only
 * scripts evaluated since the previous one. events filters received by the event names remembered
 * from addListener calls.
 */
package com.lanrivan.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The web page's side of the bridge, under Robolectric, whose WebView runs no JavaScript: posts
 * plugin calls to the "androidBridge" interface as the page's JavaScript does, and reads what the
 * bridge sends back through window.Capacitor.fromNative(...).
 */
public class Page {
    /**
     * Prefix of the scripts that carry a message to the page; pump cuts it and the closing
     * parenthesis off to leave the JSON argument.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    /** Keeps every script that the app evaluates in the WebView, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it is shared by every WebView in the test process. The Page constructor and
         * each pump clear it, so it only holds scripts not yet collected. Every access locks on
         * the list itself.
         */
        static final List<String> SCRIPTS = new ArrayList<>();

        /**
         * Records the script first and then hands on to the base shadow, so the base shadow's own
         * behaviour is kept.
         */
        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (SCRIPTS) {
                SCRIPTS.add(script);
            }
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Controller of the started activity, which tests use to pause, resume, stop or destroy it.
     */
    public final ActivityController<MainActivity> app;
    public final MainActivity activity;
    /**
     * The object the bridge registered as the page's androidBridge interface; postMessage on it is
     * the entry point for every call.
     */
    private final MessageHandler androidBridge;
    /** Every message that reached the page, in order: replies and events. */
    public final List<JSONObject> received = new ArrayList<>();
    /**
     * Maps the callback id of each addListener call to its eventName, which events uses to tell
     * which listener an incoming message belongs to.
     */
    private final Map<String, String> listenerEvents = new HashMap<>();
    /**
     * Numbers the callback ids of one Page, so the first call is cb-1 and the next is cb-2; an id
     * is never reused.
     */
    private int nextCallbackId = 1;

    private Page() {
        // Drops scripts left by an earlier test's page, since the list is static.
        synchronized (RecordingWebView.SCRIPTS) {
            RecordingWebView.SCRIPTS.clear();
        }
        // The bridge refuses to start on a WebView package without a version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        // Must come before setup, so the package is already in place when MainActivity creates the
        // bridge.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup carries the activity through create, start, resume and visible, so the bridge and
        // its WebView exist when this returns.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        // Reads what the WebView shadow recorded from addJavascriptInterface and casts it to
        // MessageHandler.
        androidBridge = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
    }

    /** Starts MainActivity, as Android does when the app is opened. */
    public static Page start() {
        return new Page();
    }

    /**
     * Posts one call and returns the reply to it, or null for a call that has none (addListener).
     * Events that reach the page meanwhile are kept in received.
     */
    public JSONObject call(String pluginId, String methodName, String options) throws Exception {
        String callbackId = "cb-" + nextCallbackId++;
        // Recorded before posting, so the listener's event name is already known by the time any
        // event for it arrives.
        if ("addListener".equals(methodName)) {
            listenerEvents.put(callbackId, new JSONObject(options).getString("eventName"));
        }
        // Builds the same envelope the page's JavaScript sends: type message, callback id, plugin,
        // method and parsed options. The options must be JSON object text, or JSONObject throws
        // before anything is posted.
        androidBridge.postMessage(new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", new JSONObject(options))
                .toString());
        // The call runs on the bridge's plugin thread; once a task posted after it has run, only
        // the work that it handed to the main thread is left.
        onPluginThread(() -> { });
        // Marks where this call's messages start, so messages that earlier calls received are
        // never matched.
        int from = received.size();
        pump();
        // Scans only the new messages and returns the first one carrying this call's id. Later
        // messages with the same id, such as events for a listener, stay in received.
        for (JSONObject message : received.subList(from, received.size())) {
            if (callbackId.equals(message.optString("callbackId"))) return message;
        }
        return null;
    }

    /**
     * Runs the task on the bridge's plugin thread, after what is queued there, and waits for it.
     * Views that a plugin method made there, such as the float window, are touched there too.
     */
    public void onPluginThread(Runnable task) throws InterruptedException {
        // Counted down in finally, so a task that throws still ends the wait.
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        // Idles the main looper every 10 ms while waiting, because the plugin task may wait on
        // work posted to the main thread. There is no overall limit, so a task that never finishes
        // blocks the test.
        while (!done.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs what is due on the main thread and collects what reached the page. */
    public void pump() throws Exception {
        // Idles first, so scripts evaluated by main-thread work that is due now are in the list
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        synchronized (RecordingWebView.SCRIPTS) {
            for (String script : RecordingWebView.SCRIPTS) {
                // Scripts without the prefix are not kept; the clear below drops them with the
                // rest.
                if (script.startsWith(FROM_NATIVE)) {
                    // For example, window.Capacitor.fromNative({...}) loses its 28-character
                    // prefix and the final ')' to leave {...}.
                    received.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
                }
            }
            RecordingWebView.SCRIPTS.clear();
        }
    }

    /** The data of each event of that name that reached a listener, in order. */
    public List<JSONObject> events(String eventName) throws Exception {
        // Pumps first, so events caused by work already done are included.
        pump();
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject message : received) {
            // Scans everything received since start, so a repeated call returns earlier events
            // again. Replies carry ids of no listener, give null and never match.
            if (eventName.equals(listenerEvents.get(message.optString("callbackId")))) {
                events.add(message.getJSONObject("data"));
            }
        }
        return events;
    }
}
