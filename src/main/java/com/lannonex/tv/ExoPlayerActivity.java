/*
 * Plays one video URL from the launching Intent in a fullscreen landscape player and hands back
 * where playback stopped. onCreate reads the URL, title and start offset, and initializePlayer
 * then builds an ExoPlayer over an HTTP source, seeks and starts playing. The back button, the
 * back key, end of stream, player errors, a missing URL and setup exceptions each end in
 * finishWithResult. That method reads position, duration and the ended flag before releasing the
 * player, because release nulls the field. onPause and onResume switch playWhenReady, and
 * onDestroy releases any player still held.
 */
package com.lannonex.tv;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

/**
 * Full-screen ExoPlayer activity that accepts a video URL via Intent extras,
 * reports the current playback position back to the caller on dismiss,
 * and ensures landscape orientation and fullscreen immersive mode.
 */
public class ExoPlayerActivity extends AppCompatActivity {

    /**
     * The same tag string is used by ExoPlayerPlugin, so one log filter shows both sides of a play
     * request.
     */
    private static final String TAG = "ChecktvPlayer";

    /**
     * Input keys written by ExoPlayerPlugin.play and read once in onCreate.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_START_POSITION = "startPosition"; // milliseconds (long)
    /**
     * Result keys read back by ExoPlayerPlugin.exoPlayerResult.
     */
    public static final String RESULT_POSITION = "position";           // milliseconds (long)
    public static final String RESULT_DURATION = "duration";           // milliseconds (long)
    public static final String RESULT_ENDED = "ended";               // boolean - true if playback reached end

    /**
     * Null until initializePlayer succeeds and again after releasePlayer, so every use checks for
     * null first.
     */
    private ExoPlayer player;
    private PlayerView playerView;
    private TextView titleView;
    private ImageButton backButton;
    private View topBar;

    /**
     * Milliseconds taken from the Intent. It is kept as a field because initializePlayer reads it
     * after onCreate has parsed the extras.
     */
    private long startPosition = 0;
    /**
     * Set only by the STATE_ENDED listener, so the caller can tell a finished video from one the
     * user left early.
     */
    private boolean playbackEnded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate started");
        // Any setup exception becomes a toast plus finishWithResult, so the caller still receives
        // a result instead of a crash.
        try {
            // Force landscape orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            setContentView(R.layout.activity_exo_player);
            // Fullscreen immersive mode
            hideSystemUI();
            // Keeps the display awake for as long as this window is showing, since video playback
            // has no touch input to reset the timeout.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            playerView = findViewById(R.id.player_view);
            titleView = findViewById(R.id.video_title);
            backButton = findViewById(R.id.btn_back);
            topBar = findViewById(R.id.top_bar);

            backButton.setOnClickListener(v -> finishWithResult());
            // The top bar tracks the player controls: it is VISIBLE while they are and GONE
            // otherwise, so it takes no layout space when hidden.
            playerView.setControllerVisibilityListener(
                    (PlayerView.ControllerVisibilityListener) visibility -> {
                        topBar.setVisibility(visibility == View.VISIBLE ? View.VISIBLE : View.GONE);
                    });

            Intent intent = getIntent();
            String url = intent.getStringExtra(EXTRA_URL);
            String title = intent.getStringExtra(EXTRA_TITLE);
            // Defaults to 0 when the extra is absent, which means start from the beginning.
            startPosition = intent.getLongExtra(EXTRA_START_POSITION, 0);

            Log.d(TAG, "URL: " + url);
            Log.d(TAG, "Title: " + title);
            Log.d(TAG, "StartPosition: " + startPosition);

            // A null or empty title hides the title view entirely rather than showing a blank
            // line.
            if (title != null && !title.isEmpty()) {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }
            // With no URL no player is built, so finishWithResult takes its null-player branch and
            // reports only ended=false.
            if (url == null || url.isEmpty()) {
                Log.e(TAG, "URL is null or empty — cannot play");
                Toast.makeText(this, "Error: No video URL", Toast.LENGTH_LONG).show();
                finishWithResult();
                return;
            }

            initializePlayer(url);

        } catch (Exception e) {
            Log.e(TAG, "onCreate EXCEPTION: " + e.getMessage(), e);
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finishWithResult();
        }
    }

    /**
     * Builds the player, seeks, attaches the listener, and only then prepares, so the first frame
     * loaded is already at the start offset.
     */
    private void initializePlayer(String url) {
        Log.d(TAG, "initializePlayer called with URL: " + url);
        try {
            // HTTP data source with redirects, timeouts and a custom user agent
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                    .setAllowCrossProtocolRedirects(true)
                    .setConnectTimeoutMs(30000)
                    .setReadTimeoutMs(30000)
                    .setUserAgent("Checktv/1.0");

            // All network reads for the media item go through httpFactory, with 30-second connect
            // and read timeouts and redirects allowed between http and https.
            player = new ExoPlayer.Builder(this)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(httpFactory))
                    .build();
            playerView.setPlayer(player);
            Log.d(TAG, "Player created and set to view");

            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
            player.setMediaItem(mediaItem);
            Log.d(TAG, "MediaItem set");

            // Zero or negative offsets skip the seek. For example, 90000 starts playback at 1:30.
            if (startPosition > 0) {
                player.seekTo(startPosition);
                Log.d(TAG, "Seeking to position: " + startPosition + "ms");
            }

            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // The state name is used only for the log line. Values outside the four known
                    // constants are logged with their raw number.
                    String state;
                    switch (playbackState) {
                        case Player.STATE_IDLE:
                            state = "IDLE";
                            break;
                        case Player.STATE_BUFFERING:
                            state = "BUFFERING";
                            break;
                        case Player.STATE_READY:
                            state = "READY";
                            break;
                        case Player.STATE_ENDED:
                            state = "ENDED";
                            break;
                        default:
                            state = "UNKNOWN(" + playbackState + ")";
                            break;
                    }
                    Log.d(TAG, "Playback state: " + state);
                    // The flag is set before finishing so the result carries ended=true.
                    if (playbackState == Player.STATE_ENDED) {
                        playbackEnded = true;
                        finishWithResult();
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    // The error code and message are joined, and the cause's message is appended
                    // on a new line when there is a cause.
                    String errorMsg = "Player error [" + error.errorCode + "]: " + error.getMessage();
                    Log.e(TAG, errorMsg);
                    if (error.getCause() != null) {
                        Log.e(TAG, "Cause: " + error.getCause().toString());
                        errorMsg += "\n" + error.getCause().getMessage();
                    }
                    // Show error to user, then finish
                    Toast.makeText(ExoPlayerActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                    // Give user a moment to see the error before closing
                    playerView.postDelayed(() -> finishWithResult(), 3000);
                }
            });

            // prepare begins loading, and playWhenReady makes playback start as soon as enough is
            // buffered.
            player.prepare();
            player.setPlayWhenReady(true);
            Log.d(TAG, "Player prepared and playback started");

        } catch (Exception e) {
            Log.e(TAG, "initializePlayer EXCEPTION: " + e.getMessage(), e);
            Toast.makeText(this, "Player init error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finishWithResult();
        }
    }

    @Override
    protected void onPause() {
        // Pauses without releasing, so the position survives until onResume turns play back on.
        super.onPause();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Immersive mode is reapplied because the system bars can reappear while the activity is
        // in the background.
        hideSystemUI();
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After finishWithResult the field is already null, so this releases only when the
        // activity is destroyed by another route.
        releasePlayer();
    }

    @Override
    public void onBackPressed() {
        // Routes back navigation through finishWithResult so a result is always set before
        // closing.
        finishWithResult();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here (returning true) and ends the activity with a result.
        // Every other key falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Finish the activity and return the current playback position to the caller.
     */
    private void finishWithResult() {
        Intent resultIntent = new Intent();
        // Position and duration are read before releasePlayer, which clears the field. Duration
        // can be C.TIME_UNSET when the length is unknown; the plugin maps that to 0.
        if (player != null) {
            long pos = player.getCurrentPosition();
            long dur = player.getDuration();
            resultIntent.putExtra(RESULT_POSITION, pos);
            resultIntent.putExtra(RESULT_DURATION, dur);
            resultIntent.putExtra(RESULT_ENDED, playbackEnded);
            Log.d(TAG, "Finishing with position=" + pos + "ms, duration=" + dur + "ms, ended=" + playbackEnded);
        } else {
            // Without a player only the ended flag is sent. The plugin's getLongExtra defaults
            // then give position and duration of 0.
            resultIntent.putExtra(RESULT_ENDED, playbackEnded);
            Log.d(TAG, "Finishing with no player (null), ended=" + playbackEnded);
        }
        // RESULT_OK is returned even after errors, so the plugin always reads the extras rather
        // than falling to its zeros branch.
        setResult(RESULT_OK, resultIntent);
        // The player is released here so playback stops at once instead of waiting for onDestroy.
        releasePlayer();
        finish();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Hide status bar and navigation bar for fullscreen immersive mode. */
    private void hideSystemUI() {
        // On API 30 and later, insets are controlled through WindowInsetsController. A swipe
        // brings the bars back only temporarily.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // Older releases use the legacy visibility flags. IMMERSIVE_STICKY re-hides the bars
            // after a swipe, and the LAYOUT flags keep the content laid out under them.
            @SuppressWarnings("deprecation")
            int uiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        }
    }
}
