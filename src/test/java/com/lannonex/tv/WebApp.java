/*
 * Test helpers shared by the plugin tests and StartApp. start builds MainActivity, play sends a
 * call through the bridge's JavaScript interface, answer reads the bridge's reply, and await
 * advances the main looper until a condition holds. play and answer must follow start, since they
 * use the bridge and WebView it creates.
 */
package com.lannonex.tv;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web app's side of Capacitor's bridge, for the tests and the start command: Robolectric's
 * WebView runs no JavaScript, so calls are posted as Capacitor's own JavaScript posts them, and
 * answers are read from what the bridge evaluates in the WebView.
 */
final class WebApp {

    private WebApp() {
    }

    /** Builds MainActivity on a device whose WebView is new enough for Capacitor. */
    static MainActivity start() {
        // Set before MainActivity is built, whose bridge needs a WebView it counts as new enough.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The web app's ExoPlayer.play(options). */
    static void play(MainActivity main, JSObject options) {
        JSObject message = new JSObject();
        message.put("type", "message");
        // Every call uses callbackId 1, so answers can only be told apart by clearing the last one
        // between calls.
        message.put("callbackId", "1");
        message.put("pluginId", "ExoPlayer");
        message.put("methodName", "play");
        message.put("options", options);
        bridgeInterface(main).postMessage(message.toString());
    }

    /** What the web app received: the object handed to window.Capacitor.fromNative, or null. */
    static JSONObject answer(MainActivity main) {
        String js = shadowOf(main.getBridge().getWebView()).getLastEvaluatedJavascript();
        // Any other last script, or none, means no answer yet.
        if (js == null || !js.startsWith("window.Capacitor.fromNative(")) {
            return null;
        }
        try {
            // The prefix was checked, so the first '(' is the one after fromNative and the last
            // ')' closes it; the text between them is the JSON.
            return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        } catch (JSONException e) {
            throw new AssertionError(js, e);
        }
    }

    /**
     * Runs the main looper in small steps, while Capacitor's and ExoPlayer's threads work, until
     * {@code value} gives something other than null.
     */
    static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            // Advances the looper's virtual clock 10 ms, running main-thread work that has come
            // due, such as the bridge's answers and the player's callbacks.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            T result = value.get();
            if (result != null) {
                return result;
            }
            try {
                // A short real sleep gives background threads time, since the virtual clock does
                // not move them.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    private static MessageHandler bridgeInterface(MainActivity main) {
        WebView webView = main.getBridge().getWebView();
        // The shadow keeps the interface Capacitor added under the name androidBridge, so play can
        // call postMessage on it directly.
        return (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }
}
