/*
 * Drives ExoPlayerActivity under Robolectric against a local HTTP server and checks what the
 * player shows and what result it leaves when it closes. Each test gets a fresh server from
 * serveMedia and builds the activity through open, with URL, title and start position extras. It
 * then advances the main looper with WebApp.await while the player's threads fetch the clip. The
 * handlers record every User-Agent into a shared set and build their bodies with wav, and result
 * reads the outcome.
 */
package com.lannonex.tv;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * ExoPlayerActivity started from an intent, playing WAV clips served from 127.0.0.1:
 * /clip.wav is half a second long; /long.wav says it is 60 s long, but sends only its first half second
 * unless asked for a range, and then 10 s from there and stalls, which keeps the player open.
 */
@RunWith(RobolectricTestRunner.class)
public class ExoPlayerActivityTest {

    /**
     * Bound to port 0 so the system picks a free port; open reads the port back to build the URLs.
     */
    private HttpServer server;
    /**
     * Cached, so a /long.wav handler sleeping in send does not hold up other requests;
     * stopServing's shutdownNow interrupts those sleeps.
     */
    private final ExecutorService handlers = Executors.newCachedThreadPool();
    private final Set<String> userAgents = ConcurrentHashMap.newKeySet();

    @Before
    public void serveMedia() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.wav", exchange -> send(exchange, 200, wav(500, 500), false));
        server.createContext("/long.wav", exchange -> {
            // Only the offset N is used: every non-digit is stripped and the rest is parsed as the
            // first byte to send.
            String range = exchange.getRequestHeaders().getFirst("Range"); // "bytes=N-"
            if (range == null) {
                // The header claims 60 s, which is 960000 data bytes, but only 44 + 8000 bytes go
                // out, so the player must come back with a Range request to read further.
                send(exchange, 200, wav(60_000, 500), false);
            } else {
                byte[] wav = wav(60_000, 10_000);
                // The array is 160044 bytes, the header plus 10 s; for Range "bytes=8044-" it is
                // cut from 8044, sending 152000 bytes, and the handler then stalls with the
                // connection open.
                send(exchange, 206, Arrays.copyOfRange(wav, Integer.parseInt(range.replaceAll("\\D", "")), wav.length), true);
            }
        });
        server.setExecutor(handlers);
        server.start();
    }

    @After
    public void stopServing() {
        server.stop(0);
        handlers.shutdownNow();
    }

    @Test
    public void playsTheUrlOverHttpFromTheStartPositionWithTheTitleInTheTopBar() {
        ExoPlayerActivity activity = open("/long.wav", "Clip", 1000).get();
        PlayerView playerView = activity.findViewById(R.id.player_view);
        // Waits until the activity has logged READY under the ChecktvPlayer tag, so position and
        // title are checked on a prepared player.
        WebApp.await(() -> ShadowLog.getLogsForTag("ChecktvPlayer").stream()
                .anyMatch(log -> log.msg.equals("Playback state: READY")) ? true : null);

        // A set of exactly one value: every request, the Range request included, carried this
        // User-Agent.
        assertEquals(Set.of("Checktv/1.0"), userAgents);
        assertTrue(playerView.getPlayer().getCurrentPosition() >= 1000);
        TextView title = activity.findViewById(R.id.video_title);
        assertEquals("Clip", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());

        View topBar = activity.findViewById(R.id.top_bar);
        playerView.hideController();
        WebApp.await(() -> topBar.getVisibility() == View.GONE ? true : null);
        playerView.showController();
        WebApp.await(() -> topBar.getVisibility() == View.VISIBLE ? true : null);
    }

    @Test
    public void backButtonAndBackKeyCloseWithThePosition() {
        // Both ways of leaving must give the same result, so each one runs against its own freshly
        // opened activity.
        List<Consumer<ExoPlayerActivity>> backs = List.of(
                activity -> activity.findViewById(R.id.btn_back).performClick(),
                activity -> activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        for (Consumer<ExoPlayerActivity> back : backs) {
            ExoPlayerActivity activity = open("/long.wav", "Clip", 2000).get();
            awaitPrepared(activity);

            back.accept(activity);

            assertTrue(activity.isFinishing());
            Intent result = result(activity);
            // At least the 2000 ms start position, the length from the WAV header, and ended
            // false, since the stalled clip never finishes.
            assertTrue(result.getLongExtra(ExoPlayerActivity.RESULT_POSITION, -1) >= 2000);
            assertEquals(60_000, result.getLongExtra(ExoPlayerActivity.RESULT_DURATION, -1));
            assertFalse(result.getBooleanExtra(ExoPlayerActivity.RESULT_ENDED, true));
        }
    }

    @Test
    public void playbackThatEndsClosesWithEndedAndNoTitleHidesTheTitle() {
        ExoPlayerActivity activity = open("/clip.wav", "", 0).get();
        assertEquals(View.GONE, activity.findViewById(R.id.video_title).getVisibility());

        WebApp.await(() -> activity.isFinishing() ? true : null);

        Intent result = result(activity);
        // Position equals duration, both 500 ms: 8000 data bytes at 16 bytes per millisecond.
        assertEquals(500, result.getLongExtra(ExoPlayerActivity.RESULT_POSITION, -1));
        assertEquals(500, result.getLongExtra(ExoPlayerActivity.RESULT_DURATION, -1));
        assertTrue(result.getBooleanExtra(ExoPlayerActivity.RESULT_ENDED, false));
    }

    @Test
    public void aPlaybackErrorShowsItsCodeAndClosesThreeSecondsLater() {
        // No context is registered for /missing.mp4, so the server answers 404 and playback fails.
        ExoPlayerActivity activity = open("/missing.mp4", "Clip", 0).get();

        String toast = WebApp.await(ShadowToast::getTextOfLatestToast);
        assertTrue(toast, toast.startsWith("Player error [2004]: "));
        // The close is due 3000 ms after the error; 2900 ms leaves room for the up to 10 ms that
        // await's last step may already have run, and the last 100 ms crosses the deadline.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(activity.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
        assertFalse(result(activity).getBooleanExtra(ExoPlayerActivity.RESULT_ENDED, true));
    }

    @Test
    public void noUrlClosesAtOnceWithEndedFalseOnly() {
        ExoPlayerActivity activity = open(null, "Clip", 0).get();

        assertEquals("Error: No video URL", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        Intent result = result(activity);
        // Only RESULT_ENDED is set: no position or duration is reported when nothing was played.
        assertEquals(Set.of(ExoPlayerActivity.RESULT_ENDED), result.getExtras().keySet());
        assertFalse(result.getBooleanExtra(ExoPlayerActivity.RESULT_ENDED, true));
    }

    @Test
    public void leavingPausesAndComingBackResumesWithTheSystemBarsHidden() {
        ActivityController<ExoPlayerActivity> controller = open("/long.wav", "", 0);
        Player player = awaitPrepared(controller.get());
        WindowInsetsController bars = controller.get().getWindow().getInsetsController();

        // Stands for the user leaving; the bars are then shown by hand, so that resume has
        // something to hide again.
        controller.pause();
        assertFalse(player.getPlayWhenReady());
        bars.show(WindowInsets.Type.systemBars());
        assertNotEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());

        controller.resume();
        assertTrue(player.getPlayWhenReady());
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
    }

    /**
     * setup runs create, start, resume and visible, so the player is already preparing when this
     * returns; the controller is returned for tests that drive the lifecycle further.
     */
    private ActivityController<ExoPlayerActivity> open(String path, String title, long startPositionMs) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExoPlayerActivity.class)
                .putExtra(ExoPlayerActivity.EXTRA_TITLE, title)
                .putExtra(ExoPlayerActivity.EXTRA_START_POSITION, startPositionMs);
        if (path != null) {
            intent.putExtra(ExoPlayerActivity.EXTRA_URL, "http://127.0.0.1:" + server.getAddress().getPort() + path);
        }
        return Robolectric.buildActivity(ExoPlayerActivity.class, intent).setup();
    }

    /**
     * Only for /long.wav: its header claims 60000 ms, and the player reports that length only
     * after reading the header.
     */
    private static Player awaitPrepared(ExoPlayerActivity activity) {
        Player player = ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
        return WebApp.await(() -> player.getDuration() == 60_000 ? player : null);
    }

    private static Intent result(ExoPlayerActivity activity) {
        // Every close path, the error and the missing URL included, must set RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private void send(HttpExchange exchange, int status, byte[] body, boolean stall) throws IOException {
        userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
        exchange.sendResponseHeaders(status, 0);
        exchange.getResponseBody().write(body);
        exchange.getResponseBody().flush();
        if (stall) {
            try {
                // Keeps the response open without sending more, so the player keeps waiting for
                // data and never reaches the end.
                Thread.sleep(60_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        exchange.close();
    }

    /** A WAV of 8 kHz mono 16-bit silence whose header says {@code lengthMs}, with {@code sentMs} of it. */
    private static byte[] wav(int lengthMs, int sentMs) {
        // 8 kHz mono 16-bit is 16 bytes per millisecond: wav(500, 500) declares 8000 data bytes.
        int dataSize = lengthMs * 16;
        // The 44-byte header is followed by sentMs * 16 zero bytes, which are silence; for
        // wav(60_000, 500) that is 8044 bytes while the header declares 960000.
        ByteBuffer wav = ByteBuffer.allocate(44 + sentMs * 16).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its first 8 bytes, 36 more header bytes plus
        // dataSize; then comes a 16-byte PCM fmt chunk: 1 channel, 8000 Hz, 16000 bytes per
        // second, block align 2, 16 bits.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        return wav.array();
    }
}
