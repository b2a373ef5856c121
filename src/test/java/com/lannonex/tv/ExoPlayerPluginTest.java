/*
 * Checks the plugin's play call end to end through the bridge. WebApp posts the call, the test
 * reads the intent the plugin started for ExoPlayerActivity and hands back a result with
 * Robolectric's receiveResult. It then parses the answer that the bridge evaluates in the WebView.
 * Times cross the bridge in seconds and the intent in milliseconds.
 */
package com.lannonex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.media3.common.C;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The web app's ExoPlayer.play through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class ExoPlayerPluginTest {

    /**
     * A fresh MainActivity for each test, built by WebApp.start.
     */
    private MainActivity main;

    @Before
    public void startApp() {
        main = WebApp.start();
    }

    @Test
    public void playStartsThePlayerAndAnswersInSeconds() throws Exception {
        WebApp.play(main, options("http://127.0.0.1/a.mp4", "Clip", 12.5));
        // Polled until the plugin has started the player for a result.
        ShadowActivity.IntentForResult started = WebApp.await(() -> shadowOf(main).getNextStartedActivityForResult());

        Intent intent = started.intent;
        assertEquals(ExoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1/a.mp4", intent.getStringExtra(ExoPlayerActivity.EXTRA_URL));
        assertEquals("Clip", intent.getStringExtra(ExoPlayerActivity.EXTRA_TITLE));
        // 12.5 s becomes 12500 ms.
        assertEquals(12500L, intent.getLongExtra(ExoPlayerActivity.EXTRA_START_POSITION, -1));

        Intent result = new Intent()
                .putExtra(ExoPlayerActivity.RESULT_POSITION, 90500L)
                .putExtra(ExoPlayerActivity.RESULT_DURATION, 120000L)
                .putExtra(ExoPlayerActivity.RESULT_ENDED, true);
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, result);

        // The 90500 ms and 120000 ms come back as 90.5 and 120.0 seconds.
        JSONObject data = WebApp.await(() -> WebApp.answer(main)).getJSONObject("data");
        assertEquals(90.5, data.getDouble("position"), 0);
        assertEquals(120.0, data.getDouble("duration"), 0);
        assertTrue(data.getBoolean("ended"));

        // A player closed before the length is known hands on C.TIME_UNSET, which answers zero.
        main.getBridge().getWebView().evaluateJavascript("", null); // clears the last answer
        // Evaluating an empty script makes answer return null again, so the await below sees only
        // this second call's answer.
        WebApp.play(main, options("http://127.0.0.1/live.m3u8", "Live", 0));
        intent = WebApp.await(() -> shadowOf(main).getNextStartedActivityForResult()).intent;
        // Only the duration changes; position and ended stay as in the first result.
        result.putExtra(ExoPlayerActivity.RESULT_DURATION, C.TIME_UNSET);
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, result);
        assertEquals(0, WebApp.await(() -> WebApp.answer(main)).getJSONObject("data").getDouble("duration"), 0);
    }

    @Test
    public void aResultWithoutDataResolvesZeros() throws Exception {
        WebApp.play(main, options("http://127.0.0.1/a.mp4", "", 0));
        Intent intent = WebApp.await(() -> shadowOf(main).getNextStartedActivityForResult()).intent;

        // A canceled result with no intent still resolves successfully, with every field at its
        // zero value.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);

        JSONObject answer = WebApp.await(() -> WebApp.answer(main));
        assertTrue(answer.getBoolean("success"));
        JSONObject data = answer.getJSONObject("data");
        assertEquals(0, data.getDouble("position"), 0);
        assertEquals(0, data.getDouble("duration"), 0);
        assertFalse(data.getBoolean("ended"));
    }

    @Test
    public void playWithoutUrlIsRejected() throws Exception {
        // Both a missing url key and an empty url must be rejected.
        for (JSObject options : new JSObject[] {new JSObject(), options("", "Clip", 1)}) {
            WebApp.play(main, options);
            JSONObject answer = WebApp.await(() -> WebApp.answer(main));
            assertFalse(answer.getBoolean("success"));
            assertEquals("URL is required", answer.getJSONObject("error").getString("message"));
            // Rejected before any activity is started.
            assertNull(shadowOf(main).getNextStartedActivityForResult());
            // Cleared so that the next round's await cannot pick up this round's rejection.
            main.getBridge().getWebView().evaluateJavascript("", null); // clears the last answer
        }
    }

    /**
     * startPosition is in seconds, as the web app passes it.
     */
    private static JSObject options(String url, String title, double startPosition) {
        JSObject options = new JSObject();
        options.put("url", url);
        options.put("title", title);
        options.put("startPosition", startPosition);
        return options;
    }
}
