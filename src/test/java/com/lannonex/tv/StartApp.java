/*
 * Runs one play call from the command line against the real plugin and player, with Robolectric in
 * place of a device. Options come from system properties: the title defaults to empty, and the
 * start position defaults to 0 and is parsed as seconds.
 */
package com.lannonex.tv;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command, not one of the tests: Robolectric stands in for the device, and this class for
 * the web app, whose part is only its call ExoPlayer.play({url, title, startPosition}). It starts
 * MainActivity, makes the call with -Durl, -Dtitle and -DstartPosition (seconds), runs the player
 * that the plugin starts until it closes, and prints the player's log and what the web app receives.
 * Run: mvn -q test -Dtest=StartApp -Durl=http://127.0.0.1:8000/clip.wav -Dtitle=Clip -DstartPosition=0
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void play() {
        MainActivity main = WebApp.start();
        JSObject options = new JSObject();
        options.put("url", System.getProperty("url"));
        options.put("title", System.getProperty("title", ""));
        options.put("startPosition", Double.parseDouble(System.getProperty("startPosition", "0")));
        WebApp.play(main, options);

        // Either the plugin started the player, or it answered at once, as with a rejected call;
        // whichever comes first ends the wait.
        Object next = WebApp.await(() -> {
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            return started != null ? started : WebApp.answer(main);
        });
        if (next instanceof ShadowActivity.IntentForResult started) {
            ExoPlayerActivity player = Robolectric.buildActivity(ExoPlayerActivity.class, started.intent).setup().get();
            WebApp.await(() -> player.isFinishing() ? true : null);
            // Hands the player's own result code and intent back to MainActivity, as the system
            // would when a started activity finishes.
            shadowOf(main).receiveResult(started.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        }
        // Awaited again because the answer follows the result asynchronously; on the rejected path
        // it is already there.
        Object answer = WebApp.await(() -> WebApp.answer(main));

        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("ChecktvPlayer")) {
            System.out.println("ChecktvPlayer: " + log.msg);
        }
        System.out.println("The web app receives: " + answer);
    }
}
